/*
 * Resolves conflicting sibling copies of a level-3 social DNA account into a single entity.
 * Profile fields come from the sibling whose user info changed last. Network histories, invited
 * ids and DNA friends are unioned across all siblings. For Facebook and VKontakte, the first id
 * returned by foundActiveAndConflictedSocialNetworks stays live and every further id gets a
 * DELETED event. Friend histories and achievements are then taken only for the live ids, and DNA
 * achievements are recomputed through DNAEngine. Links are rebuilt from the live social accounts
 * plus every level-1 link.
 */
package dna.data.entities;

import com.basho.riak.client.RiakLink;
import com.google.common.collect.Lists;

import dna.data.dao.Riak;
import dna.data.engine.DNAEngine;
import dna.data.entities.fb.Level2FacebookAccountEntity;
import dna.data.entities.vk.Level2VkontakteAccountEntity;
import dna.data.vo.common.AchievementsVO;
import dna.data.vo.common.SocialDNAFriendVO;
import dna.data.vo.dna.NetworkFriendHistorySet;
import dna.data.vo.dna.SocialNetworkHistoryEvent;
import dna.data.vo.dna.SocialNetworkHistoryVO;
import dna.play.util.Constants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class Level3DNAMerger {

    /**
     * Precondition: siblings must be non-empty, because findLastChangedByUser reads element 0 of
     * the sorted copy; the conflict resolver calls this method only with two or more siblings.
     */
    public static Level3SocialDNAAccountEntity merge(Collection<Level3SocialDNAAccountEntity> siblings) {

        // Scalar profile fields are copied from this one winning sibling rather than merged field
        // by field.
        Level3SocialDNAAccountEntity socialDNAAccountEntity = findLastChangedByUser(siblings);
        String accountId = socialDNAAccountEntity.getLevel3SocialDNAAccountId();
        String name = socialDNAAccountEntity.getName();
        String gender = socialDNAAccountEntity.getGender();
        String locale = socialDNAAccountEntity.getLocale();
        String pictureUrl = socialDNAAccountEntity.getPictureUrl();
        String email = socialDNAAccountEntity.getEmail();
        long registrationTimeMillis = socialDNAAccountEntity.getRegistrationTimeMillis();
        long lastUpdatedTimeMillis = socialDNAAccountEntity.getLastUpdatedTimeMillis();
        long lastChangedUserInfoTimeMillis = socialDNAAccountEntity.getLastChangedUserInfoTimeMillis();

        // FIXME think about mark 2 facebook entities as deleted (now only one will left alive)

        Map<String, TreeSet<SocialNetworkHistoryVO>> allFacebookHistory = new HashMap<>();
        Map<String, TreeSet<SocialNetworkHistoryVO>> allVkontakteHistory = new HashMap<>();

        Set<RiakLink> level1RiakLinks = new HashSet<>();

        for (Level3SocialDNAAccountEntity eachSibling : siblings) {
            if (eachSibling.getRiakLinks() != null && !eachSibling.getRiakLinks().isEmpty()) {
                for (RiakLink link : eachSibling.getRiakLinks()) {
                    // only Level1 links are kept, all other tags are discarded
                    if (link.getTag().equals(Constants.TAG_LINK_LEVEL1_ACCOUNT.asString())) {
                        level1RiakLinks.add(link);
                    }
                }
            }

            Map<String, TreeSet<SocialNetworkHistoryVO>> fbSiblingHistory = eachSibling.getFacebookNetwokHistory();

            if (fbSiblingHistory != null) {
                for (String eachKey : fbSiblingHistory.keySet()) {

                    TreeSet<SocialNetworkHistoryVO> treeHistory = fbSiblingHistory.get(eachKey);

                    // A null history under a key is treated as empty, so the key still appears in
                    // the merged map.
                    if (treeHistory == null)
                        treeHistory = new TreeSet<>();

                    TreeSet<SocialNetworkHistoryVO> allFbTree = allFacebookHistory.get(eachKey);

                    if (allFbTree == null)
                        allFbTree = new TreeSet<>();

                    // TreeSet union: entries from different siblings that compare equal collapse
                    // into one, and the merged set keeps the set's sort order.
                    allFbTree.addAll(treeHistory);

                    allFacebookHistory.put(eachKey, allFbTree);
                }
            }

            // Same merge as the Facebook block above, applied to the VKontakte histories.
            Map<String, TreeSet<SocialNetworkHistoryVO>> vkSiblingHistory = eachSibling.getVkontakteNetwokHistory();

            if (vkSiblingHistory != null) {
                for (String eachKey : vkSiblingHistory.keySet()) {

                    TreeSet<SocialNetworkHistoryVO> treeHistory = vkSiblingHistory.get(eachKey);

                    if (treeHistory == null)
                        treeHistory = new TreeSet<>();

                    TreeSet<SocialNetworkHistoryVO> allVKTree = allVkontakteHistory.get(eachKey);

                    if (allVKTree == null)
                        allVKTree = new TreeSet<>();

                    allVKTree.addAll(treeHistory);

                    allVkontakteHistory.put(eachKey, allVKTree);
                }
            }
        }

        // Both lookups run over the merged histories, so an id that any sibling recorded is
        // considered; element 0 of each list is treated as the live account from here on.
        ArrayList<String> fbActive = Level3SocialDNAAccountEntity.foundActiveAndConflictedSocialNetworks(allFacebookHistory);
        ArrayList<String> vkActive = Level3SocialDNAAccountEntity.foundActiveAndConflictedSocialNetworks(allVkontakteHistory);

        if (fbActive.size() > 1) {
            // Starting at index 1 leaves the live id untouched. Example: ids [a, b, c] keep a as
            // live and add a DELETED event to the histories of b and c.
            for (int i = 1; i < fbActive.size(); i++) {
                TreeSet<SocialNetworkHistoryVO> shouldBeDeletedHistory = allFacebookHistory.get(fbActive.get(i));

                // Starts a fresh history when the id has no stored set, so the DELETED event is
                // still recorded.
                if (shouldBeDeletedHistory == null)
                    shouldBeDeletedHistory = new TreeSet<>();

                shouldBeDeletedHistory.add(new SocialNetworkHistoryVO(SocialNetworkHistoryEvent.DELETED.name()));

                allFacebookHistory.put(fbActive.get(i), shouldBeDeletedHistory);
            }
        }

        if (vkActive.size() > 1) {
            for (int i = 1; i < vkActive.size(); i++) {
                TreeSet<SocialNetworkHistoryVO> shouldBeDeletedHistory = allVkontakteHistory.get(vkActive.get(i));

                if (shouldBeDeletedHistory == null)
                    shouldBeDeletedHistory = new TreeSet<>();

                shouldBeDeletedHistory.add(new SocialNetworkHistoryVO(SocialNetworkHistoryEvent.DELETED.name()));

                allVkontakteHistory.put(vkActive.get(i), shouldBeDeletedHistory);
            }
        }

        // all previously found active history mark as deleted
        // set currently active as active

        Set<RiakLink> finalSetOfLinks = new HashSet<>();

        // Only the live id of each network gets a social-account link, pointing into the bucket of
        // its level-2 entity class; conflicted ids get no link.
        if (!fbActive.isEmpty()) {
            String level2AccountId = fbActive.get(0);
            finalSetOfLinks.add(new RiakLink(Riak.getFinalBucketName(Level2FacebookAccountEntity.class), level2AccountId, Constants.TAG_LINK_SOCIAL_ACCOUNT
                    .asString()));
        }

        if (!vkActive.isEmpty()) {
            String level2AccountId = vkActive.get(0);
            finalSetOfLinks.add(new RiakLink(Riak.getFinalBucketName(Level2VkontakteAccountEntity.class), level2AccountId, Constants.TAG_LINK_SOCIAL_ACCOUNT
                    .asString()));
        }

        // find correct friends history

        TreeSet<NetworkFriendHistorySet> facebookResultFriendsHistory = new TreeSet<>();
        TreeSet<NetworkFriendHistorySet> vkontakteResultFriendsHistory = new TreeSet<>();

        // Only friend history stored under the live id is gathered; histories stored under ids now
        // marked deleted are left out of the result.
        for (Level3SocialDNAAccountEntity eachSibling : siblings) {
            if (!fbActive.isEmpty()) {
                String level2LiveFBId = fbActive.get(0);

                TreeSet<NetworkFriendHistorySet> eachSiblingFriendHistory = eachSibling.getFacebookFriendsHistory().get(level2LiveFBId);

                if (eachSiblingFriendHistory != null && !eachSiblingFriendHistory.isEmpty()) {
                    facebookResultFriendsHistory.addAll(eachSiblingFriendHistory);
                }
            }

            if (!vkActive.isEmpty()) {
                String level2LiveVKId = vkActive.get(0);

                TreeSet<NetworkFriendHistorySet> eachSiblingFriendHistory = eachSibling.getVkontakteFriendsHistory().get(level2LiveVKId);

                if (eachSiblingFriendHistory != null && !eachSiblingFriendHistory.isEmpty()) {
                    vkontakteResultFriendsHistory.addAll(eachSiblingFriendHistory);
                }
            }
        }

        Map<String, TreeSet<NetworkFriendHistorySet>> allFacebookFriendsHistory = new HashMap<>();
        Map<String, TreeSet<NetworkFriendHistorySet>> allVkontakteFriendsHistory = new HashMap<>();

        if (!fbActive.isEmpty() && !facebookResultFriendsHistory.isEmpty()) {
            String level2LiveFBId = fbActive.get(0);

            TreeSet<NetworkFriendHistorySet> tmpSet = new TreeSet<>();
            // Only the first element in TreeSet order is kept, so which snapshot survives depends
            // on how NetworkFriendHistorySet orders. The emptiness check above keeps first() from
            // throwing NoSuchElementException.
            tmpSet.add(facebookResultFriendsHistory.first());
            allFacebookFriendsHistory.put(level2LiveFBId, tmpSet);
        }

        if (!vkActive.isEmpty() && !vkontakteResultFriendsHistory.isEmpty()) {
            String level2LiveVKId = vkActive.get(0);

            TreeSet<NetworkFriendHistorySet> tmpSet = new TreeSet<>();
            tmpSet.add(vkontakteResultFriendsHistory.first());
            allVkontakteFriendsHistory.put(level2LiveVKId, tmpSet);
        }

        // create final set of all information about invited friends and
        // recommended friends

        Set<String> finalInvitedUsersLevel2Ids = new HashSet<String>();
        // Invited ids and DNA friends are plain unions, so an entry present in any sibling
        // survives the merge.
        Set<SocialDNAFriendVO> finalDnaFriends = new HashSet<>();

        for (Level3SocialDNAAccountEntity eachSibling : siblings) {

            if (eachSibling.getInvitedUsersLevel2Ids() != null) {
                finalInvitedUsersLevel2Ids.addAll(eachSibling.getInvitedUsersLevel2Ids());
            }

            if (eachSibling.getDnaFriends() != null) {
                finalDnaFriends.addAll(eachSibling.getDnaFriends());
            }
        }

        // for each social network calculate another map for all achievements,
        // then reconcile map of conflicted achievements

        Map<String, List<AchievementsVO>> facebookResultMapAchievements = new HashMap<>();
        Map<String, List<AchievementsVO>> vkResultMapAchievements = new HashMap<>();

        // Groups achievements per live id, adding one list entry for each sibling that holds an
        // achievement object for that id.
        for (Level3SocialDNAAccountEntity eachSibling : siblings) {
            if (!fbActive.isEmpty()) {
                String level2LiveFBId = fbActive.get(0);
                AchievementsVO achievementsVO = eachSibling.getFacebookSocialNetworkAchievementMap().get(level2LiveFBId);

                if (achievementsVO != null) {
                    List<AchievementsVO> achievementsVOList = facebookResultMapAchievements.get(level2LiveFBId);

                    if (achievementsVOList == null)
                        achievementsVOList = new ArrayList<>();

                    achievementsVOList.add(achievementsVO);
                    facebookResultMapAchievements.put(level2LiveFBId, achievementsVOList);
                }
            }

            if (!vkActive.isEmpty()) {
                String level2LiveVKId = vkActive.get(0);
                AchievementsVO achievementsVO = eachSibling.getVkontakteSocialNetworkAchievementMap().get(level2LiveVKId);

                if (achievementsVO != null) {
                    List<AchievementsVO> achievementsVOList = vkResultMapAchievements.get(level2LiveVKId);

                    if (achievementsVOList == null)
                        achievementsVOList = new ArrayList<>();

                    achievementsVOList.add(achievementsVO);
                    vkResultMapAchievements.put(level2LiveVKId, achievementsVOList);
                }
            }
        }

        // select in each map of conflicted achievements, achievements with with the latest updatedTime

        Map<String, AchievementsVO> allFacebookAchievements = new HashMap<>();
        Map<String, AchievementsVO> allVkontakteAchievements = new HashMap<>();

        for (String eachKey : facebookResultMapAchievements.keySet()) {
            List<AchievementsVO> list = facebookResultMapAchievements.get(eachKey);

            if (!list.isEmpty()) {

                if (list.size() > 1) {

                    // Sorting by descending last update time puts the newest achievements at index
                    // 0. Example: times 100 and 250 sort to [250, 100], so the 250 object wins. On
                    // equal times Collections.sort is stable, so the sibling that came earlier in
                    // iteration order wins.
                    Collections.sort(list, new Comparator<AchievementsVO>() {
                        // prefer list that updated later (latest updated)
                        public int compare(AchievementsVO o1, AchievementsVO o2) {
                            return Long.compare(o2.getLastUpdateTimeMillis(), o1.getLastUpdateTimeMillis());
                        }
                    });
                }

                allFacebookAchievements.put(eachKey, list.get(0));
            }
        }

        for (String eachKey : vkResultMapAchievements.keySet()) {
            List<AchievementsVO> list = vkResultMapAchievements.get(eachKey);

            if (!list.isEmpty()) {

                if (list.size() > 1) {

                    // Same newest-first choice as the Facebook block above.
                    Collections.sort(list, new Comparator<AchievementsVO>() {
                        // prefer list that updated later (latest updated)
                        public int compare(AchievementsVO o1, AchievementsVO o2) {
                            return Long.compare(o2.getLastUpdateTimeMillis(), o1.getLastUpdateTimeMillis());
                        }
                    });
                }

                allVkontakteAchievements.put(eachKey, list.get(0));
            }
        }

        // recalculate final achievemnts DNA achievements values

        List<AchievementsVO> list = new ArrayList<>();

        list.addAll(allFacebookAchievements.values());
        list.addAll(allVkontakteAchievements.values());

        // DNA totals are recomputed from the chosen network achievements instead of being merged
        // from the siblings' stored DNA values. With at most one network present, DNAEngine
        // applies its 0.25 penalty.
        AchievementsVO finalDnaAchievements = DNAEngine.calculateSocialDNAAchievements(list); 

        // The last four arguments are new empty maps, so nothing from the siblings is placed in
        // those constructor positions.
        Level3SocialDNAAccountEntity result = new Level3SocialDNAAccountEntity(
                accountId, 
                name, 
                gender, 
                locale, 
                pictureUrl, 
                email, 
                registrationTimeMillis, 
                lastUpdatedTimeMillis, 
                lastChangedUserInfoTimeMillis, 
                finalDnaAchievements, 
                finalInvitedUsersLevel2Ids, 
                finalDnaFriends, 
                allFacebookAchievements, 
                allFacebookHistory, 
                allFacebookFriendsHistory, 
                allVkontakteAchievements, 
                allVkontakteHistory, 
                allVkontakteFriendsHistory,
                new HashMap<String, AchievementsVO>(),
                new HashMap<String, TreeSet<SocialNetworkHistoryVO>>(),
                new HashMap<String, AchievementsVO>(),
                new HashMap<String, TreeSet<SocialNetworkHistoryVO>>()
                );

        // at the end merge current entity with all Level1 links

        finalSetOfLinks.addAll(level1RiakLinks);

        // The final link set holds the live social-account links plus all collected level-1 links.
        result.setRiakLinks(finalSetOfLinks);

        return result;
    }

    /**
     * Sorts a copy, so the caller's collection keeps its order. The sort is by descending last
     * user-info change time, so element 0 is the most recent; an empty collection makes get(0)
     * throw IndexOutOfBoundsException.
     */
    private static Level3SocialDNAAccountEntity findLastChangedByUser(Collection<Level3SocialDNAAccountEntity> siblings) {
        List<Level3SocialDNAAccountEntity> siblingList = Lists.newArrayList(siblings);

        Collections.sort(siblingList, new Comparator<Level3SocialDNAAccountEntity>() {
            // prefer list that updated later (latest updated)
            public int compare(Level3SocialDNAAccountEntity o1, Level3SocialDNAAccountEntity o2) {
                return Long.compare(o2.getLastChangedUserInfoTimeMillis(), o1.getLastChangedUserInfoTimeMillis());
            }
        });

        return siblingList.get(0);
    }
}
