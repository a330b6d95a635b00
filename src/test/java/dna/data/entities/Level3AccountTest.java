/*
 * Checks level-3 social DNA accounts in Riak: creating them from a stored Facebook view, joining
 * them to level-2 and level-1 accounts by links, refusing a second active Facebook account,
 * walking the links back to the joined accounts, and merging siblings left by concurrent writers.
 * The view helper stores a view whose Facebook id is made unique by a static counter.
 * joinedAccount builds the chain in a fixed order: level-2 from the view, level-3 from the view,
 * the level-2 account pointed at level-3 and stored again, a level-1 account stored, and then a
 * level-1 link added to the stored level-3 record before it is refetched. Two tests need no Riak
 * and check how history entries are ordered, setting their private times by reflection.
 */
package dna.data.entities;

import static dna.data.dao.StandInSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.basho.riak.client.RiakLink;
import com.basho.riak.client.bucket.Bucket;
import com.basho.riak.client.cap.ConflictResolver;

import dna.data.AccountIdMapper;
import dna.data.dao.Riak;
import dna.data.dao.RiakCommon;
import dna.data.dao.StandInSupport;
import dna.data.entities.fb.FacebookUserProfileViewEntity;
import dna.data.entities.fb.Level2FacebookAccountEntity;
import dna.data.entities.util.Level3SocialDNAIdsHolderEntity;
import dna.data.vo.common.AchievementsVO;
import dna.data.vo.common.ContextVO;
import dna.data.vo.common.NetworkFriendVO;
import dna.data.vo.common.SocialDNAFriendVO;
import dna.data.vo.dna.NetworkFriendHistorySet;
import dna.data.vo.dna.SocialNetworkHistoryVO;
import dna.data.vo.fb.FacebookUserProfileVO;
import dna.play.util.Constants;
import dna.play.util.exceptions.SocialNetworkAlreadyExistException;
import dna.play.util.identity.Token;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.LocalDate;
import org.junit.BeforeClass;
import org.junit.Test;

public class Level3AccountTest {

    private static final Token TOKEN = new Token("account-1");

    /**
     * Counter appended to every Facebook id, so repeated names across tests still give distinct
     * views and account ids.
     */
    private static int views;

    @BeforeClass
    public static void initialize() throws Exception {
        StandInSupport.initializeRiak();
    }

    /** A stored Facebook view of a new user with MAIN score 100, one network friend and one DNA friend. */
    private static FacebookUserProfileViewEntity view(String name) {
        String facebookId = "fb-" + name + "-" + views++;
        Map<String, ContextVO> contexts = new HashMap<>();
        // This single MAIN context with score 100 is what the level-3 tests later see as 25 scores
        // after creation.
        contexts.put("MAIN", new ContextVO("MAIN", "defaultRank", 100));
        NetworkFriendVO friend = NetworkFriendVO.createFrom(new FacebookUserProfileVO("friend-of-" + facebookId, "Friend", null, null,
                null, null, 0));
        // The DNA friend carries the id DNAfriend, which the first test looks up through
        // getDnaFriendUserProfile.
        SocialDNAFriendVO dnaFriend = new SocialDNAFriendVO("dnaFriendUserProfile", new SocialDNAFriendVO.DNAFriendInfo("DNAfriend",
                "DNA", "Dna Friend", null, "defaultRank", 7));
        // The view's level-2 account id is derived from the Facebook id through AccountIdMapper,
        // and it is the key the level-3 account links to.
        FacebookUserProfileViewEntity view = new FacebookUserProfileViewEntity("view-" + facebookId, facebookId,
                AccountIdMapper.createLevel2FacebookAccountId(facebookId), null, name, "female", "en_US", null, null,
                new AchievementsVO("FB", contexts), Arrays.asList(friend), Arrays.asList(dnaFriend));
        FacebookUserProfileViewEntity.storeSync(view, TOKEN);
        return view;
    }

    /** A level-3 account for a new user, joined to its stored level-2 account and to one level-1 account. */
    private static Level3SocialDNAAccountEntity joinedAccount(String name) throws Exception {
        FacebookUserProfileViewEntity view = view(name);
        // The level-3 account is created before the level-2 account knows its id, so the level-2
        // account has to be stored a second time after setLevel3SocialDNAAccountId.
        Level2FacebookAccountEntity level2 = await(Level2FacebookAccountEntity.createFromFacebookUserProfileView(view, "t", "3600", TOKEN));
        Level3SocialDNAAccountEntity level3 = await(Level3SocialDNAAccountEntity.createFromUserProfileView(view, TOKEN));
        level2.setLevel3SocialDNAAccountId(level3.getLevel3SocialDNAAccountId());
        Level2FacebookAccountEntity.storeSync(level2, TOKEN);
        Level1AccountEntity level1 = new Level1AccountEntity(AccountIdMapper.createLevel1AccountId("device-" + name),
                level3.getLevel3SocialDNAAccountId());
        Level1AccountEntity.storeSync(level1, TOKEN);
        // The level-1 link is added to the stored level-3 record, not to the in-memory entity, so
        // the account is refetched in order to return a copy that includes the link.
        await(RiakCommon.addLinkTo(level3.getLevel3SocialDNAAccountId(), Level3SocialDNAAccountEntity.class, Level1AccountEntity.class,
                level1.getAccountId(), Constants.TAG_LINK_LEVEL1_ACCOUNT.asString(), TOKEN));
        return Level3SocialDNAAccountEntity.fetchByIdSync(level3.getLevel3SocialDNAAccountId(), TOKEN);
    }

    /**
     * Opens the raw bucket of level-3 accounts through the protocol-buffers client, for writes and
     * reads that bypass the entity helpers.
     */
    private static Bucket level3Bucket() throws Exception {
        return Riak.pbcClient().fetchBucket(Riak.getFinalBucketName(Level3SocialDNAAccountEntity.class)).execute();
    }

    @Test
    public void aLevel3AccountIsCreatedFromAViewLinkedAndRecorded() throws Exception {
        FacebookUserProfileViewEntity view = view("Anna");
        Level3SocialDNAAccountEntity created = await(Level3SocialDNAAccountEntity.createFromUserProfileView(view, TOKEN));
        // Creation adds one link to the level-2 account under the social-account tag, using the
        // key the view carries.
        assertTrue(created.getRiakLinks().contains(new RiakLink(Riak.getFinalBucketName(Level2FacebookAccountEntity.class),
                view.getLevel2FacebookAccountId(), Constants.TAG_LINK_SOCIAL_ACCOUNT.asString())));
        assertEquals(25, created.getScores());
        assertEquals("defaultRank", created.getRank());
        // Creation also records the new id under today's date in the level-3 ids holder.
        assertTrue(new Level3SocialDNAIdsHolderEntity(null, null).grabLevel3SocialDNAAccountIdsForDateSync(LocalDate.now(), TOKEN)
                .contains(created.getLevel3SocialDNAAccountId()));

        Level3SocialDNAAccountEntity stored = await(Level3SocialDNAAccountEntity.fetchById(created.getLevel3SocialDNAAccountId(), TOKEN));
        assertEquals("Anna", stored.getName());
        assertEquals(1, stored.getRiakLinks().size());
        // The stored copy lists FB as its only active network and keeps the one Facebook network
        // friend and no VK friends. The DNA friend from the view is found by its id, while an
        // unknown id yields null.
        assertEquals(Collections.singleton("FB"), stored.getAllActiveSocialNetworks());
        assertEquals(1, stored.getFacebookFriendUserProfileSet().size());
        assertTrue(stored.getVkontakteFriendUserProfileSet().isEmpty());
        assertEquals("Dna Friend", stored.getDnaFriendUserProfile("DNAfriend").getData().getName());
        assertNull(stored.getDnaFriendUserProfile("DNAnobody"));
    }

    @Test
    public void aSecondActiveFacebookAccountIsRefusedUntilTheFirstIsDeleted() throws Exception {
        Level3SocialDNAAccountEntity account = joinedAccount("Boris");
        // The only Facebook level-2 id the joined account has so far.
        String first = account.getAllFacebookLevel2Accounts().iterator().next();
        FacebookUserProfileViewEntity second = view("Boris2");
        try {
            // While FB is active, attaching a second Facebook view must throw
            // SocialNetworkAlreadyExistException.
            account.updateWithSocialNetworkUserProfileView(second);
            fail();
        } catch (SocialNetworkAlreadyExistException expected) {
        }

        // Deleting VK, which was never active, must not throw. Deleting FB empties the active
        // networks and drops the scores from 25 to 0, while the first level-2 id stays in the
        // Facebook history.
        account.deleteActiveSocialNetwork("VK");
        account.deleteActiveSocialNetwork("FB");
        assertTrue(account.getAllActiveSocialNetworks().isEmpty());
        assertEquals(0, account.getScores());
        assertTrue(account.getAllFacebookLevel2Accounts().contains(first));

        // With FB deleted, the second view is accepted, and the history now reports only the
        // second level-2 id as active.
        account.updateWithSocialNetworkUserProfileView(second);
        assertEquals(Collections.singletonList(second.getLevel2FacebookAccountId()),
                Level3SocialDNAAccountEntity.foundActiveAndConflictedSocialNetworks(account.getFacebookNetwokHistory()));
        // Removing the level-1 link and disabling the account before storing leaves the level-1
        // walk empty.
        account.deleteLinkOnLevel1Account(AccountIdMapper.createLevel1AccountId("device-Boris"));
        account.disable();
        Level3SocialDNAAccountEntity.storeSync(account, TOKEN);

        Map<String, Object> level2 = Level3SocialDNAAccountEntity.linkWalkToAllConnectedSocialLevel2AccountsSync(
                account.getLevel3SocialDNAAccountId(), TOKEN);
        assertTrue(level2.isEmpty()); // the second view has no stored level-2 account
        assertTrue(Level3SocialDNAAccountEntity.linkWalkToAllConnectedLevel1AccountsSync(account.getLevel3SocialDNAAccountId(), TOKEN)
                .isEmpty());
    }

    @Test
    public void theLevel3AccountWalksToItsLevel1AndLevel2Accounts() throws Exception {
        Level3SocialDNAAccountEntity account = joinedAccount("Clara");
        String id = account.getLevel3SocialDNAAccountId();

        // The future-returning walk follows the level-1 link to the stored level-1 account, whose
        // back reference names this level-3 account.
        List<Level1AccountEntity> level1 = await(Level3SocialDNAAccountEntity.linkWalkToAllConnectedLevel1Accounts(id, TOKEN));
        assertEquals(AccountIdMapper.createLevel1AccountId("device-Clara"), level1.get(0).getAccountId());
        assertEquals(id, Level3SocialDNAAccountEntity.linkWalkToAllConnectedLevel1AccountsSync(id, TOKEN).get(0)
                .getLevel3SocialDNAAccountId());

        // The level-2 walk returns a map keyed by network whose FB entry holds a list of level-2
        // entities. The cast takes the first Facebook account, which points back at this level-3
        // id.
        Map<String, Object> level2 = await(Level3SocialDNAAccountEntity.linkWalkToAllConnectedSocialLevel2Accounts(id, TOKEN));
        assertEquals(Collections.singleton("FB"), level2.keySet());
        Level2FacebookAccountEntity facebook = (Level2FacebookAccountEntity) ((List<?>) level2.get("FB")).get(0);
        assertEquals(id, facebook.getLevel3SocialDNAAccountId());
        assertEquals("Clara", facebook.getName());
        assertEquals(level2.keySet(), Level3SocialDNAAccountEntity.linkWalkToAllConnectedSocialLevel2AccountsSync(id, TOKEN).keySet());
    }

    @Test
    public void siblingsOfTwoWritersAreMergedKeepingLevel1Links() throws Exception {
        Level3SocialDNAAccountEntity account = joinedAccount("Dmitri");
        String id = account.getLevel3SocialDNAAccountId();
        // Final bucket name of level-1 accounts, used to build a level-1 link by hand.
        String level1Bucket = Riak.getFinalBucketName(Level1AccountEntity.class);

        // two writers that each read the account before the other wrote
        Level3SocialDNAAccountEntity first = Level3SocialDNAAccountEntity.fetchByIdSync(id, TOKEN);
        Level3SocialDNAAccountEntity second = Level3SocialDNAAccountEntity.fetchByIdSync(id, TOKEN);
        first.getInvitedUsersLevel2Ids().add("FBinvited-by-first");
        second.getInvitedUsersLevel2Ids().add("FBinvited-by-second");
        second.getRiakLinks().add(new RiakLink(level1Bucket, "BAsecond-device", Constants.TAG_LINK_LEVEL1_ACCOUNT.asString()));
        second.setName("Dmitri O.");
        // Storing withoutFetch skips reading the current value first, so each write adds a sibling
        // next to the stored account instead of replacing it.
        level3Bucket().store(first).withoutFetch().execute();
        level3Bucket().store(second).withoutFetch().execute();
        assertEquals(3, siblingCount(id)); // the account as joined, and one from each writer

        // Fetching through the entity resolves the three siblings. The name comes from the second
        // writer, invited ids and links are unions, and score and friend set stay as they were
        // when the account was joined.
        Level3SocialDNAAccountEntity merged = Level3SocialDNAAccountEntity.fetchByIdSync(id, TOKEN);
        assertEquals("Dmitri O.", merged.getName());
        assertTrue(merged.getInvitedUsersLevel2Ids().containsAll(Arrays.asList("FBinvited-by-first", "FBinvited-by-second")));
        assertTrue(merged.getRiakLinks().contains(new RiakLink(level1Bucket, "BAsecond-device", Constants.TAG_LINK_LEVEL1_ACCOUNT
                .asString())));
        assertEquals(3, merged.getRiakLinks().size()); // the level-2 link and both level-1 links
        assertEquals(25, merged.getScores());
        assertEquals(1, merged.getFacebookFriendUserProfileSet().size());

        // the walk reads the siblings over HTTP, merges them and stores the merge back
        assertEquals(3, siblingCount(id));
        // Only device-Dmitri was ever stored as a level-1 account, so just one of the two level-1
        // links leads to an account.
        assertEquals(1, Level3SocialDNAAccountEntity.linkWalkToAllConnectedLevel1AccountsSync(id, TOKEN).size());
        // The walk stored the merged record back, which collapses the siblings to one.
        assertEquals(1, siblingCount(id));
    }

    @Test
    public void theLatestOfSeveralActiveAccountsComesFirst() {
        // Histories keyed by level-2 id: a, b and c each hold one ADDED entry, at times 100, 300
        // and 200. The key deleted holds only a DELETED entry and is left out of the result.
        Map<String, TreeSet<SocialNetworkHistoryVO>> history = new HashMap<>();
        String[] keys = { "a", "b", "c" };
        long[] times = { 100, 300, 200 };
        for (int i = 0; i < keys.length; i++) {
            SocialNetworkHistoryVO added = new SocialNetworkHistoryVO("ADDED");
            setTime(added, times[i]);
            history.put(keys[i], new TreeSet<>(Collections.singleton(added)));
        }
        history.put("deleted", new TreeSet<>(Collections.singleton(new SocialNetworkHistoryVO("DELETED"))));
        // b has the latest time, 300, and leads. a and c follow in the order the assertion fixes,
        // which is not by time, since c (200) is newer than a (100). A null history gives an empty
        // list.
        assertEquals(Arrays.asList("b", "a", "c"), Level3SocialDNAAccountEntity.foundActiveAndConflictedSocialNetworks(history));
        assertTrue(Level3SocialDNAAccountEntity.foundActiveAndConflictedSocialNetworks(null).isEmpty());
    }

    @Test
    public void historiesSortNewestFirstAndKeepEveryEntry() {
        SocialNetworkHistoryVO added = new SocialNetworkHistoryVO("ADDED");
        SocialNetworkHistoryVO deleted = new SocialNetworkHistoryVO("DELETED");
        SocialNetworkHistoryVO readded = new SocialNetworkHistoryVO("ADDED");
        setTime(added, 100);
        setTime(deleted, 200);
        setTime(readded, 200);
        // added, deleted and readded are set to 100, 200 and 200. All three stay in the set
        // although two share a time, and the oldest, added, sorts last, so newer entries come
        // first.
        TreeSet<SocialNetworkHistoryVO> history = new TreeSet<>(Arrays.asList(deleted, added, readded));
        assertEquals(3, history.size());
        assertEquals(added, history.last());
        assertTrue(history.contains(deleted));

        // Friend history sets, here with empty friend sets, follow the same newest-first order.
        NetworkFriendHistorySet older = new NetworkFriendHistorySet(Collections.<NetworkFriendVO>emptySet());
        NetworkFriendHistorySet newer = new NetworkFriendHistorySet(Collections.<NetworkFriendVO>emptySet());
        setTime(older, 100);
        setTime(newer, 200);
        TreeSet<NetworkFriendHistorySet> friends = new TreeSet<>(Arrays.asList(newer, older));
        assertEquals(Arrays.asList(newer, older), new ArrayList<>(friends));
        assertTrue(friends.contains(older));
    }

    /**
     * Writes historyEventTimeMillis by reflection. getDeclaredField searches only the object's
     * runtime class, so the field must be declared there and not inherited; a missing field
     * becomes an IllegalStateException.
     */
    private static void setTime(Object vo, long millis) {
        try {
            java.lang.reflect.Field field = vo.getClass().getDeclaredField("historyEventTimeMillis");
            field.setAccessible(true);
            field.setLong(vo, millis);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Counts siblings by fetching with a resolver that records how many versions it receives and
     * returns the first one, so that the fetch itself can complete.
     */
    private static int siblingCount(String id) throws Exception {
        final AtomicInteger count = new AtomicInteger();
        level3Bucket().fetch(id, Level3SocialDNAAccountEntity.class).withResolver(new ConflictResolver<Level3SocialDNAAccountEntity>() {
            public Level3SocialDNAAccountEntity resolve(Collection<Level3SocialDNAAccountEntity> siblings) {
                count.set(siblings.size());
                return siblings.iterator().next();
            }
        }).execute();
        return count.get();
    }
}
