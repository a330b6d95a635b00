/*
 * Combines one user's linked Facebook ("FB") and VK ("VK") accounts into a single account stored
 * in Riak under a level 3 id. For each network it keeps, per level 2 account id, a history of add
 * and delete events, the latest achievements and a friends snapshot. An account counts as active
 * when the first event of its history is ADDED, as decided by
 * foundActiveAndConflictedSocialNetworks. The profile constructor creates the account,
 * updateWithSocialNetworkUserProfileView adds or refreshes a network account, and
 * deleteActiveSocialNetwork marks one deleted; each keeps the Riak links in step and recomputes
 * dnaAchievements. Static methods fetch, store and link-walk through RiakCommon, either with
 * futures or synchronously.
 */
package dna.data.entities;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;
import akka.dispatch.OnComplete;

import com.basho.riak.client.RiakLink;
import com.basho.riak.client.convert.RiakIndex;
import com.basho.riak.client.convert.RiakKey;
import com.basho.riak.client.convert.RiakLinks;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Lists;

import dna.data.AccountIdMapper;
import dna.data.dao.Riak;
import dna.data.dao.RiakCommon;
import dna.data.dao.RiakEntity;
import dna.data.engine.ContextNames;
import dna.data.engine.DNAEngine;
import dna.data.entities.fb.Level2FacebookAccountEntity;
import dna.data.entities.util.Level3SocialDNAIdsHolderEntity;
import dna.data.entities.vk.Level2VkontakteAccountEntity;
import dna.data.vo.common.AchievementsVO;
import dna.data.vo.common.NetworkFriendVO;
import dna.data.vo.common.SocialDNAFriendVO;
import dna.data.vo.dna.NetworkFriendHistorySet;
import dna.data.vo.dna.SocialNetworkHistoryEvent;
import dna.data.vo.dna.SocialNetworkHistoryVO;
import dna.play.util.Constants;
import dna.play.util.exceptions.SocialNetworkAlreadyExistException;
import dna.play.util.identity.Token;
import dna.play.util.jmonitor.JMonitor;
import dna.play.util.jmonitor.JMonitorFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;

import scala.concurrent.Future;

/**
 * Objects live in the bucket named by BUCKET_NAME; allowSiblings = true lets Riak keep concurrent
 * conflicting writes as siblings instead of overwriting one with the other.
 */
@RiakEntity(bucketName = Level3SocialDNAAccountEntity.BUCKET_NAME, allowSiblings = true)
public class Level3SocialDNAAccountEntity {
	public static final String BUCKET_NAME = "level3social.dna.account";

	public static final String SOCIAL_NETWORK_NAME = "DNA";

	/**
	 * Riak key of the object. It is final, so it is fixed at construction: either read back from
	 * JSON or derived through AccountIdMapper from the first level 2 account id.
	 */
	@JsonProperty
	@RiakKey
	private final String level3SocialDNAAccountId;

	@JsonProperty
	private String name;
	/**
	 * gender and locale are also Riak secondary indexes, so index queries see whatever value was
	 * last stored through the setters.
	 */
	@JsonProperty
	@RiakIndex(name = "gender")
	private String gender;

	@JsonProperty
	@RiakIndex(name = "locale")
	private String locale;
	@JsonProperty
	private String pictureUrl;
	@JsonProperty
	private String email;

	/**
	 * All three timestamps are epoch milliseconds. Registration is set once, at creation from a
	 * profile. lastUpdated moves whenever achievements are recomputed. lastChangedUserInfo moves
	 * on every profile setter.
	 */
	@JsonProperty
	private long registrationTimeMillis;
	@JsonProperty
	private long lastUpdatedTimeMillis;
	@JsonProperty
	private long lastChangedUserInfoTimeMillis;

	/**
	 * Combined achievements produced by DNAEngine from the active network accounts; every add,
	 * update and delete replaces the whole object rather than patching it.
	 */
	@JsonProperty
	private AchievementsVO dnaAchievements;

	/**
	 * Compared with friend ids in the friend lookups below; a match makes them return a copy made
	 * by NetworkFriendVO.createInvited instead of the stored friend.
	 */
	@JsonProperty
	private Set<String> invitedUsersLevel2Ids;

	/**
	 * Friends inside the platform. The create and update paths only add to this set through
	 * addAll; no method here removes an entry.
	 */
	@JsonProperty
	private Set<SocialDNAFriendVO> dnaFriends;

	/**
	 * Outgoing Riak links: one per linked level 2 account, tagged with the social-account tag.
	 * deleteLinkOnLevel1Account removes links tagged as level 1 accounts, and the link walks at
	 * the bottom follow these tags.
	 */
	@RiakLinks
	private Collection<RiakLink> riakLinks;

	/**
	 * Each per-network map is keyed by level 2 account id. The achievements map holds the last
	 * AchievementsVO reported for each account, and it keeps entries for accounts whose history
	 * now shows them deleted.
	 */
	@JsonProperty
	private Map<String, AchievementsVO> facebookSocialNetworkAchievementMap;
	// level 2 account id as a key
	@JsonProperty
	private Map<String, TreeSet<SocialNetworkHistoryVO>> facebookNetwokHistory;

	// level 2 account id as a key
	@JsonProperty
	private Map<String, TreeSet<NetworkFriendHistorySet>> facebookFriendsHistory;

	/**
	 * The VK fields mirror the Facebook ones: achievements, add/delete history and friend
	 * snapshots for each level 2 account id.
	 */
	@JsonProperty
	private Map<String, AchievementsVO> vkontakteSocialNetworkAchievementMap;
	@JsonProperty
	private Map<String, TreeSet<SocialNetworkHistoryVO>> vkontakteNetwokHistory;

	// level 2 account id as a key
	@JsonProperty
	private Map<String, TreeSet<NetworkFriendHistorySet>> vkontakteFriendsHistory;

	/**
	 * The Twitter and LinkedIn maps are only filled through the JSON constructor. No method in
	 * this class writes them, and the achievement recalculation and active-network checks read
	 * only Facebook and VK.
	 */
	@JsonProperty
	private Map<String, AchievementsVO> twitterSocialNetworkAchievementMap;
	@JsonProperty
	private Map<String, TreeSet<SocialNetworkHistoryVO>> twitterNetwokHistory;

	@JsonProperty
	private Map<String, AchievementsVO> linkedInSocialNetworkAchievementMap;
	@JsonProperty
	private Map<String, TreeSet<SocialNetworkHistoryVO>> linkedInNetwokHistory;

	/**
	 * Held as the text of a boolean ("true" or "false") and indexed, so index lookups have to
	 * match on those strings.
	 */
	@JsonProperty
	@RiakIndex(name = "disabled")
	private String disabled;

	/**
	 * Mark user as disabled.
	 */
	public void disable() {
		// Only flips the flag; history, links and achievements stay as they are, and the change
		// persists only once the entity is stored again.
		this.disabled = Boolean.TRUE.toString();
	}

	/*
	 * Get Facebook friends. If friend exist, but equal to invited user id, then
	 * create copy of it, mark it and return.
	 */
	@JsonIgnore
	public NetworkFriendVO getFacebookFriendUserProfile(String fbUserFriendId) {
		// Only the first id counts: when several Facebook accounts are active,
		// foundActiveAndConflictedSocialNetworks puts the one with the latest history event first.
		List<String> fbActive = foundActiveAndConflictedSocialNetworks(this.facebookNetwokHistory);
		if (fbActive.isEmpty())
			return null;
		TreeSet<NetworkFriendHistorySet> friendHistorySets = this.facebookFriendsHistory.get(fbActive.get(0));
		// The create and update paths rebuild this set as at most one snapshot, so first() is the
		// friend set from the most recent profile import; the set is empty when that import
		// carried no friends.
		if (friendHistorySets.isEmpty())
			return null;
		Set<NetworkFriendVO> networkFriends = friendHistorySets.first().getNetworkFriends();
		// Linear scan by friend id that stops at the first match, so a later entry with the same
		// id is never returned.
		for (NetworkFriendVO friendVO : networkFriends)
			if (friendVO.getData().getId().equals(fbUserFriendId)) {
				// The requested id equals the friend's id here. The stored friend is left
				// unmarked; only the returned copy is flagged as invited.
				if (this.invitedUsersLevel2Ids.contains(fbUserFriendId))
					return NetworkFriendVO.createInvited(friendVO);
				else
					return friendVO;
			}
		return null;
	}

	/**
	 * Get Facebook friends as set.
	 */
	@JsonIgnore
	public Set<NetworkFriendVO> getFacebookFriendUserProfileSet() {
		// Same lookup as the single-friend version, but copies every friend of the active account
		// and marks the invited ones. Returns an empty set, not null, when no account is active or
		// no snapshot exists.
		Set<NetworkFriendVO> resultSet = new HashSet<>();

		List<String> fbActive = foundActiveAndConflictedSocialNetworks(this.facebookNetwokHistory);
		if (fbActive.isEmpty())
			return resultSet;
		TreeSet<NetworkFriendHistorySet> friendHistorySets = this.facebookFriendsHistory.get(fbActive.get(0));
		if (friendHistorySets.isEmpty())
			return resultSet;
		Set<NetworkFriendVO> networkFriends = friendHistorySets.first().getNetworkFriends();
		for (NetworkFriendVO friendVO : networkFriends)
			if (this.invitedUsersLevel2Ids.contains(friendVO.getData().getId()))
				resultSet.add(NetworkFriendVO.createInvited(friendVO));
			else
				resultSet.add(friendVO);

		return resultSet;
	}

	/**
	 * Get Vkontakte friends as set.
	 */
	@JsonIgnore
	public Set<NetworkFriendVO> getVkontakteFriendUserProfileSet() {
		// VK counterpart of getFacebookFriendUserProfileSet, reading vkontakteNetwokHistory and
		// vkontakteFriendsHistory in the same way.
		Set<NetworkFriendVO> resultSet = new HashSet<>();

		List<String> vkActive = foundActiveAndConflictedSocialNetworks(this.vkontakteNetwokHistory);
		if (vkActive.isEmpty())
			return resultSet;
		TreeSet<NetworkFriendHistorySet> friendHistorySets = this.vkontakteFriendsHistory.get(vkActive.get(0));
		if (friendHistorySets.isEmpty())
			return resultSet;
		Set<NetworkFriendVO> networkFriends = friendHistorySets.first().getNetworkFriends();
		for (NetworkFriendVO friendVO : networkFriends)
			if (this.invitedUsersLevel2Ids.contains(friendVO.getData().getId()))
				resultSet.add(NetworkFriendVO.createInvited(friendVO));
			else
				resultSet.add(friendVO);
		return resultSet;
	}

	/* Get Vkontakte friends. If friend exist, but equal to invited user id,
	* then create copy of it,
	* mark it and return.*/
	@JsonIgnore
	public NetworkFriendVO getVkontakteFriendUserProfile(String vkUserFriendId) {
		// VK counterpart of the single Facebook friend lookup: it takes the first active VK
		// account and its newest snapshot, and returns null when nothing matches.
		List<String> vkActive = foundActiveAndConflictedSocialNetworks(this.vkontakteNetwokHistory);
		if (vkActive.isEmpty())
			return null;
		TreeSet<NetworkFriendHistorySet> friendHistorySets = this.vkontakteFriendsHistory.get(vkActive.get(0));
		if (friendHistorySets.isEmpty())
			return null;
		Set<NetworkFriendVO> networkFriends = friendHistorySets.first().getNetworkFriends();
		for (NetworkFriendVO friendVO : networkFriends)
			if (friendVO.getData().getId().equals(vkUserFriendId)) {
				if (this.invitedUsersLevel2Ids.contains(vkUserFriendId))
					return NetworkFriendVO.createInvited(friendVO);
				else
					return friendVO;
			}
		return null;
	}

	/**
	 * Get user profile of dna friend.
	 */
	@JsonIgnore
	public SocialDNAFriendVO getDnaFriendUserProfile(String socialDnaFriendId) {
		// Linear scan of dnaFriends by data id that returns the stored object itself, with no
		// invited marking; returns null when the id is absent.
		for (SocialDNAFriendVO eachSocialDnaFriend : this.dnaFriends)
			if (eachSocialDnaFriend.getData().getId().equals(socialDnaFriendId))
				return eachSocialDnaFriend;
		return null;
	}

	/**
	 * This constructor intended to be used by Jackson.
	 */
	@Deprecated
	@JsonCreator
	public Level3SocialDNAAccountEntity(@JsonProperty("level3SocialDNAAccountId") String level3SocialDNAAccountId,
										@JsonProperty("name") String name, @JsonProperty("gender") String gender,
										@JsonProperty("locale") String locale, @JsonProperty("pictureUrl") String pictureUrl,
										@JsonProperty("email") String email,
										@JsonProperty("registrationTimeMillis") long registrationTimeMillis,
										@JsonProperty("lastUpdatedTimeMillis") long lastUpdatedTimeMillis,
										@JsonProperty("lastChangedUserInfoTimeMillis") long lastChangedUserInfoTimeMillis,
										@JsonProperty("dnaAchievements") AchievementsVO dnaAchievements,
										@JsonProperty("invitedUsersLevel2Ids") Set<String> invitedUsersLevel2Ids,
										@JsonProperty("dnaFriends") Set<SocialDNAFriendVO> dnaFriends,
										@JsonProperty("facebookSocialNetworkAchievementMap") Map<String, AchievementsVO> facebookSocialNetworkAchievementMap,
										@JsonProperty("facebookNetwokHistory") Map<String, TreeSet<SocialNetworkHistoryVO>> facebookNetwokHistory,
										@JsonProperty("facebookFriendsHistory") Map<String, TreeSet<NetworkFriendHistorySet>> facebookFriendsHistory,
										@JsonProperty("vkontakteSocialNetworkAchievementMap") Map<String, AchievementsVO> vkontakteSocialNetworkAchievementMap,
										@JsonProperty("vkontakteNetwokHistory") Map<String, TreeSet<SocialNetworkHistoryVO>> vkontakteNetwokHistory,
										@JsonProperty("vkontakteFriendsHistory") Map<String, TreeSet<NetworkFriendHistorySet>> vkontakteFriendsHistory,
										@JsonProperty("twitterSocialNetworkAchievementMap") Map<String, AchievementsVO> twitterSocialNetworkAchievementMap,
										@JsonProperty("twitterNetwokHistory") Map<String, TreeSet<SocialNetworkHistoryVO>> twitterNetwokHistory,
										@JsonProperty("linkedInSocialNetworkAchievementMap") Map<String, AchievementsVO> linkedInSocialNetworkAchievementMap,
										@JsonProperty("linkedInNetwokHistory") Map<String, TreeSet<SocialNetworkHistoryVO>> linkedInNetwokHistory) {

		// Assigns every argument exactly as given, with no defaults, so maps absent from the
		// stored JSON stay null. This is why the update and delete methods create some maps on
		// demand.
		this.level3SocialDNAAccountId = level3SocialDNAAccountId;
		this.name = name;
		this.gender = gender;
		this.locale = locale;
		this.pictureUrl = pictureUrl;
		this.email = email;
		this.registrationTimeMillis = registrationTimeMillis;
		this.lastUpdatedTimeMillis = lastUpdatedTimeMillis;
		this.lastChangedUserInfoTimeMillis = lastChangedUserInfoTimeMillis;

		this.facebookSocialNetworkAchievementMap = facebookSocialNetworkAchievementMap;
		this.facebookNetwokHistory = facebookNetwokHistory;
		this.facebookFriendsHistory = facebookFriendsHistory;

		this.vkontakteSocialNetworkAchievementMap = vkontakteSocialNetworkAchievementMap;
		this.vkontakteNetwokHistory = vkontakteNetwokHistory;
		this.vkontakteFriendsHistory = vkontakteFriendsHistory;

		this.twitterSocialNetworkAchievementMap = twitterSocialNetworkAchievementMap;
		this.twitterNetwokHistory = twitterNetwokHistory;

		this.linkedInSocialNetworkAchievementMap = linkedInSocialNetworkAchievementMap;
		this.linkedInNetwokHistory = linkedInNetwokHistory;

		this.dnaAchievements = dnaAchievements;
		this.invitedUsersLevel2Ids = invitedUsersLevel2Ids;
		this.dnaFriends = dnaFriends;

		// Links are not a creator parameter: the set starts empty here, and setRiakLinks can
		// replace it.
		this.riakLinks = new HashSet<RiakLink>();

		// disabled is not a creator parameter either; an object built through this constructor
		// starts with "false".
		this.disabled = Boolean.FALSE.toString();
	}


	public Level3SocialDNAAccountEntity(UserProfileView socialNetworkUserProfileView) {
		// The key is derived from the level 2 account id of the network profile that creates the
		// account.
		this.level3SocialDNAAccountId = AccountIdMapper
				.createLevel3SocialDNAAccountId(socialNetworkUserProfileView.getSocialNetworkLevel2AccountId());

		this.name = socialNetworkUserProfileView.getName();
		this.gender = socialNetworkUserProfileView.getGender();
		this.locale = socialNetworkUserProfileView.getLocale();
		this.pictureUrl = socialNetworkUserProfileView.getPictureUrl();
		this.email = socialNetworkUserProfileView.getEmail();
		// Registration and the user-info change time come from two separate now() calls, so they
		// can differ slightly.
		this.registrationTimeMillis = DateTime.now().getMillis();
		this.lastChangedUserInfoTimeMillis = DateTime.now().getMillis();

		// Both friends-history maps and the two friend/invite sets are created for every new
		// account. The achievement and history maps are created only for the source network; the
		// other network's maps stay null until an update creates them.
		this.facebookFriendsHistory = new HashMap<String, TreeSet<NetworkFriendHistorySet>>();
		this.vkontakteFriendsHistory = new HashMap<String, TreeSet<NetworkFriendHistorySet>>();
		this.invitedUsersLevel2Ids = new HashSet<String>();
		this.dnaFriends = new HashSet<SocialDNAFriendVO>();

		String level2AccountId = socialNetworkUserProfileView.getSocialNetworkLevel2AccountId();

		// add achievements map and social network id lists
		AchievementsVO achievementsVO = socialNetworkUserProfileView.getNetworkAchievements();
		// The first account starts with a single ADDED event, which makes it active for
		// foundActiveAndConflictedSocialNetworks.
		TreeSet<SocialNetworkHistoryVO> historyTree = new TreeSet<SocialNetworkHistoryVO>();
		historyTree.add(new SocialNetworkHistoryVO(SocialNetworkHistoryEvent.ADDED.name()));

		String finalBucketName = null;

		String tag = Constants.TAG_LINK_SOCIAL_ACCOUNT.asString();

		if (socialNetworkUserProfileView.getSocialDNAFriends() != null)
			this.dnaFriends.addAll(socialNetworkUserProfileView.getSocialDNAFriends());

		// Network names are matched exactly against "FB" and "VK". Any other name fills no network
		// maps and leaves finalBucketName null when the link below is built.
		if (socialNetworkUserProfileView.getSocialNetworkName().equals("FB")) {
			finalBucketName = Riak.getFinalBucketName(Level2FacebookAccountEntity.class);

			this.facebookSocialNetworkAchievementMap = new HashMap<String, AchievementsVO>();
			this.facebookNetwokHistory = new HashMap<String, TreeSet<SocialNetworkHistoryVO>>();

			this.facebookSocialNetworkAchievementMap.put(level2AccountId, achievementsVO);
			this.facebookNetwokHistory.put(level2AccountId, historyTree);

			// fill friends history
			TreeSet<NetworkFriendHistorySet> friendsHistory = new TreeSet<NetworkFriendHistorySet>();
			if (socialNetworkUserProfileView.getNetworkFriends() != null) {
				// The friends are copied into a fresh HashSet, so later changes to the view's
				// collection do not reach this snapshot.
				NetworkFriendHistorySet historySet = new NetworkFriendHistorySet(
						new HashSet<NetworkFriendVO>(socialNetworkUserProfileView.getNetworkFriends()));
				friendsHistory.add(historySet);
			}
			// An empty TreeSet is stored even when the view has no friends, so the friend lookups
			// find a set and return empty rather than meeting a missing entry.
			this.facebookFriendsHistory.put(socialNetworkUserProfileView.getSocialNetworkLevel2AccountId(),
					friendsHistory);
		} else if (socialNetworkUserProfileView.getSocialNetworkName().equals("VK")) {
			finalBucketName = Riak.getFinalBucketName(Level2VkontakteAccountEntity.class);

			this.vkontakteSocialNetworkAchievementMap = new HashMap<String, AchievementsVO>();
			this.vkontakteNetwokHistory = new HashMap<String, TreeSet<SocialNetworkHistoryVO>>();

			this.vkontakteSocialNetworkAchievementMap.put(level2AccountId, achievementsVO);
			this.vkontakteNetwokHistory.put(level2AccountId, historyTree);

			// fill friends history
			TreeSet<NetworkFriendHistorySet> friendsHistory = new TreeSet<NetworkFriendHistorySet>();
			if (socialNetworkUserProfileView.getNetworkFriends() != null) {
				NetworkFriendHistorySet historySet = new NetworkFriendHistorySet(
						new HashSet<NetworkFriendVO>(socialNetworkUserProfileView.getNetworkFriends()));
				friendsHistory.add(historySet);
			}
			this.vkontakteFriendsHistory.put(socialNetworkUserProfileView.getSocialNetworkLevel2AccountId(),
					friendsHistory);
		}

		this.riakLinks = new HashSet<RiakLink>();
		// Links this account to the level 2 account in that network's bucket, with the tag that
		// linkWalkToAllConnectedSocialLevel2Accounts follows.
		this.riakLinks.add(new RiakLink(finalBucketName, level2AccountId, tag));

		this.disabled = Boolean.FALSE.toString();

		// Create social DNA achievements from the first level 2 account
		this.dnaAchievements = DNAEngine.calculateSocialDNAAchievements(Lists.newArrayList(achievementsVO));
		// Set last, after the combined achievements exist, matching what
		// recalculateDNAAchievements does on later changes.
		this.lastUpdatedTimeMillis = DateTime.now().getMillis();
	}

	/**
	 * Rebuilds the combined achievements from at most one account per network: the first active
	 * Facebook id and the first active VK id. For example, with Facebook "a" active and every VK
	 * history starting with DELETED, the list holds only a's achievements. It also stamps
	 * lastUpdatedTimeMillis, so every recalculation counts as an update.
	 */
	private AchievementsVO recalculateDNAAchievements() {
		List<AchievementsVO> activeAchievements = new ArrayList<>();
		List<String> fbActive = foundActiveAndConflictedSocialNetworks(this.facebookNetwokHistory);
		if (!fbActive.isEmpty())
			activeAchievements.add(this.facebookSocialNetworkAchievementMap.get(fbActive.get(0)));

		List<String> vkActive = foundActiveAndConflictedSocialNetworks(this.vkontakteNetwokHistory);
		if (!vkActive.isEmpty())
			activeAchievements.add(this.vkontakteSocialNetworkAchievementMap.get(vkActive.get(0)));
		this.lastUpdatedTimeMillis = DateTime.now().getMillis();
		return DNAEngine.calculateSocialDNAAchievements(activeAchievements);
	}

	/**
	 * Merges one network profile into an existing account. dnaFriends grows and missing maps are
	 * created before the conflict check, so a rejected call leaves history and links untouched but
	 * can still add friends. After that the method updates history and links, achievements,
	 * friends, and finally dnaAchievements.
	 */
	public void updateWithSocialNetworkUserProfileView(UserProfileView socialNetworkUserProfileView) {
		String level2AccountId = socialNetworkUserProfileView.getSocialNetworkLevel2AccountId();
		AchievementsVO givenAchievementsVO = socialNetworkUserProfileView.getNetworkAchievements();

		String finalBucketName = null;
		String tag = Constants.TAG_LINK_SOCIAL_ACCOUNT.asString();

		if (socialNetworkUserProfileView.getSocialDNAFriends() != null)
			this.dnaFriends.addAll(socialNetworkUserProfileView.getSocialDNAFriends());

		if (socialNetworkUserProfileView.getSocialNetworkName().equals("FB")) {
			if (facebookSocialNetworkAchievementMap == null)
				facebookSocialNetworkAchievementMap = new HashMap<String, AchievementsVO>();
			if (facebookNetwokHistory == null)
				facebookNetwokHistory = new HashMap<String, TreeSet<SocialNetworkHistoryVO>>();

			// check is another level 2 account already exist
			for (String anotherLevel2AccountId : facebookNetwokHistory.keySet()) {
				if (!anotherLevel2AccountId.equals(level2AccountId)) {
					TreeSet<SocialNetworkHistoryVO> eachHistory = facebookNetwokHistory.get(anotherLevel2AccountId);
					if (eachHistory != null && !eachHistory.isEmpty() && eachHistory.first().getHistoryEvent()
							.equals(SocialNetworkHistoryEvent.ADDED.name()))
						throw new SocialNetworkAlreadyExistException("Facebook's account already exist",
								level2AccountId);
				}
			}

			finalBucketName = Riak.getFinalBucketName(Level2FacebookAccountEntity.class);
			TreeSet<SocialNetworkHistoryVO> historyTree = facebookNetwokHistory.get(level2AccountId);
			// Three cases for the incoming id. With no history, a new history starts with ADDED
			// and the link is added. When the first event is DELETED, an ADDED event is added and
			// the link is restored. When it is already ADDED, history and links stay as they are
			// and only achievements and friends are refreshed.
			if (historyTree == null || historyTree.isEmpty()) {
				historyTree = new TreeSet<SocialNetworkHistoryVO>();
				historyTree.add(new SocialNetworkHistoryVO(SocialNetworkHistoryEvent.ADDED.name()));
				facebookNetwokHistory.put(level2AccountId, historyTree);
				this.riakLinks.add(new RiakLink(finalBucketName, level2AccountId, tag));
			} else if (historyTree.first().getHistoryEvent().equals(SocialNetworkHistoryEvent.DELETED.name())) {
				historyTree.add(new SocialNetworkHistoryVO(SocialNetworkHistoryEvent.ADDED.name()));
				facebookNetwokHistory.put(level2AccountId, historyTree);
				this.riakLinks.add(new RiakLink(finalBucketName, level2AccountId, tag));
			}

			// Add achievements for current account
			facebookSocialNetworkAchievementMap.put(level2AccountId, givenAchievementsVO);

			// fill friends history
			TreeSet<NetworkFriendHistorySet> currentFriendsHistory = new TreeSet<NetworkFriendHistorySet>();
			if (socialNetworkUserProfileView.getNetworkFriends() != null) {
				NetworkFriendHistorySet historySet = new NetworkFriendHistorySet(
						new HashSet<NetworkFriendVO>(socialNetworkUserProfileView.getNetworkFriends()));
				currentFriendsHistory.add(historySet);
			}
			// Replaces this account's whole friends history with the new set of one snapshot (or
			// none), so earlier snapshots are dropped.
			this.facebookFriendsHistory.put(socialNetworkUserProfileView.getSocialNetworkLevel2AccountId(),
					currentFriendsHistory);
		} else if (socialNetworkUserProfileView.getSocialNetworkName().equals("VK")) {
			// The VK branch follows the same steps as Facebook: create maps on demand, check for
			// conflicts, update history and links, then replace achievements and friends.
			if (vkontakteSocialNetworkAchievementMap == null)
				vkontakteSocialNetworkAchievementMap = new HashMap<String, AchievementsVO>();
			if (vkontakteNetwokHistory == null)
				vkontakteNetwokHistory = new HashMap<String, TreeSet<SocialNetworkHistoryVO>>();

			// check is another level 2 account already exist
			for (String anotherLevel2AccountId : vkontakteNetwokHistory.keySet()) {
				if (!anotherLevel2AccountId.equals(level2AccountId)) {
					TreeSet<SocialNetworkHistoryVO> eachHistory = vkontakteNetwokHistory.get(anotherLevel2AccountId);
					if (eachHistory != null && !eachHistory.isEmpty() && eachHistory.first().getHistoryEvent()
							.equals(SocialNetworkHistoryEvent.ADDED.name()))
						throw new SocialNetworkAlreadyExistException("Vkontakte's account already exist",
								level2AccountId);
				}
			}

			finalBucketName = Riak.getFinalBucketName(Level2VkontakteAccountEntity.class);
			TreeSet<SocialNetworkHistoryVO> historyTree = vkontakteNetwokHistory.get(level2AccountId);
			if (historyTree == null || historyTree.isEmpty()) {
				historyTree = new TreeSet<SocialNetworkHistoryVO>();
				historyTree.add(new SocialNetworkHistoryVO(SocialNetworkHistoryEvent.ADDED.name()));
				vkontakteNetwokHistory.put(level2AccountId, historyTree);
				this.riakLinks.add(new RiakLink(finalBucketName, level2AccountId, tag));
			} else if (historyTree.first().getHistoryEvent().equals(SocialNetworkHistoryEvent.DELETED.name())) {
				historyTree.add(new SocialNetworkHistoryVO(SocialNetworkHistoryEvent.ADDED.name()));
				vkontakteNetwokHistory.put(level2AccountId, historyTree);
				this.riakLinks.add(new RiakLink(finalBucketName, level2AccountId, tag));
			}

			// Add achievements for current account
			vkontakteSocialNetworkAchievementMap.put(level2AccountId, givenAchievementsVO);

			// fill friends history
			TreeSet<NetworkFriendHistorySet> currentFriendsHistory = new TreeSet<NetworkFriendHistorySet>();
			if (socialNetworkUserProfileView.getNetworkFriends() != null) {
				NetworkFriendHistorySet historySet = new NetworkFriendHistorySet(
						new HashSet<NetworkFriendVO>(socialNetworkUserProfileView.getNetworkFriends()));
				currentFriendsHistory.add(historySet);
			}
			this.vkontakteFriendsHistory.put(socialNetworkUserProfileView.getSocialNetworkLevel2AccountId(),
					currentFriendsHistory);
		}
		// Runs after the branch so that the new or refreshed achievements take part; it is reached
		// even when the network name matched neither branch.
		this.dnaAchievements = this.recalculateDNAAchievements();
	}

	/**
	 * Removal depends on the link built here comparing equal to the stored one, so bucket, key and
	 * tag must all match.
	 */
	public void deleteLinkOnLevel1Account(String level1accountId) {
		String finalBucketName = Riak.getFinalBucketName(Level1AccountEntity.class);
		this.riakLinks
				.remove(new RiakLink(finalBucketName, level1accountId, Constants.TAG_LINK_LEVEL1_ACCOUNT.asString()));
	}

	/**
	 * Marks only the first id from foundActiveAndConflictedSocialNetworks as deleted. With two
	 * active Facebook accounts, the one with the latest event gets DELETED and the other stays
	 * active. If no account is active the method returns early and skips the recalculation. An
	 * unknown name skips both branches but still recalculates.
	 */
	public void deleteActiveSocialNetwork(String socialNetworkName) {
		String tag = Constants.TAG_LINK_SOCIAL_ACCOUNT.asString();
		if (socialNetworkName.equals("FB")) {
			if (this.facebookNetwokHistory == null) // lazy initialization
				this.facebookNetwokHistory = new HashMap<String, TreeSet<SocialNetworkHistoryVO>>();

			String finalBucketName = Riak.getFinalBucketName(Level2FacebookAccountEntity.class);
			List<String> fbActive = foundActiveAndConflictedSocialNetworks(facebookNetwokHistory);
			if (fbActive.isEmpty())
				return;
			String level2accountId = fbActive.get(0);
			TreeSet<SocialNetworkHistoryVO> historyTree = facebookNetwokHistory.get(level2accountId);
			if (historyTree == null)
				historyTree = new TreeSet<SocialNetworkHistoryVO>();
			// A DELETED event is added instead of removing the entry, so the id stays in history.
			// getAllFacebookLevel2Accounts still lists it, and a later update can re-add it.
			historyTree.add(new SocialNetworkHistoryVO(SocialNetworkHistoryEvent.DELETED.name()));

			facebookNetwokHistory.put(level2accountId, historyTree);

			// Dropping the social-account link stops link walks from reaching that level 2
			// account; its achievements entry stays in the map.
			this.riakLinks.remove(new RiakLink(finalBucketName, level2accountId, tag));
		} else if (socialNetworkName.equals("VK")) {
			if (this.vkontakteNetwokHistory == null) // lazy initialization
				this.vkontakteNetwokHistory = new HashMap<String, TreeSet<SocialNetworkHistoryVO>>();

			String finalBucketName = Riak.getFinalBucketName(Level2VkontakteAccountEntity.class);
			List<String> vkActive = foundActiveAndConflictedSocialNetworks(vkontakteNetwokHistory);
			if (vkActive.isEmpty())
				return;
			String level2accountId = vkActive.get(0);
			TreeSet<SocialNetworkHistoryVO> historyTree = vkontakteNetwokHistory.get(level2accountId);
			if (historyTree == null)
				historyTree = new TreeSet<SocialNetworkHistoryVO>();
			historyTree.add(new SocialNetworkHistoryVO(SocialNetworkHistoryEvent.DELETED.name()));

			vkontakteNetwokHistory.put(level2accountId, historyTree);

			this.riakLinks.remove(new RiakLink(finalBucketName, level2accountId, tag));
		}

		// Recalculate achievements
		this.dnaAchievements = this.recalculateDNAAchievements();
	}

	@JsonIgnore
	public Set<String> getAllFacebookLevel2Accounts() {
		// Returns the map's live keySet, which includes deleted accounts, so removing from it
		// removes history entries. Without history it returns a new empty set.
		if (facebookNetwokHistory != null && !facebookNetwokHistory.isEmpty())
			return facebookNetwokHistory.keySet();
		else
			return new HashSet<String>();
	}

	@JsonIgnore
	public Set<String> getAllVkontaktesLevel2Accounts() {
		// VK counterpart: the live keySet of vkontakteNetwokHistory, or a new empty set when there
		// is no history.
		if (vkontakteNetwokHistory != null && !vkontakteNetwokHistory.isEmpty())
			return vkontakteNetwokHistory.keySet();
		else
			return new HashSet<String>();
	}

	/**
	 * These getters hand out the entity's own collections, so callers that change them change the
	 * stored state.
	 */
	public Set<String> getInvitedUsersLevel2Ids() {
		return invitedUsersLevel2Ids;
	}

	public Set<SocialDNAFriendVO> getDnaFriends() {
		return dnaFriends;
	}

	public Map<String, TreeSet<NetworkFriendHistorySet>> getFacebookFriendsHistory() {
		return facebookFriendsHistory;
	}

	public Map<String, TreeSet<NetworkFriendHistorySet>> getVkontakteFriendsHistory() {
		return vkontakteFriendsHistory;
	}

	@JsonIgnore
	public String getRank() {
		// Rank and score both read the MAIN context of the combined achievements computed by
		// DNAEngine.
		return this.dnaAchievements.getContextByName(ContextNames.MAIN.name()).getRank();
	}

	@JsonIgnore
	public int getScores() {
		return this.dnaAchievements.getContextByName(ContextNames.MAIN.name()).getScore();
	}
	
	@JsonIgnore
	public Set<String> getAllActiveSocialNetworks(){
		// Adds "FB" or "VK" for each network with at least one account whose history starts with
		// ADDED; null maps are fine because the helper then returns an empty list.
		Set<String> result = new HashSet<>();
		List<String> fbActive = foundActiveAndConflictedSocialNetworks(facebookNetwokHistory);
		List<String> vkActive = foundActiveAndConflictedSocialNetworks(vkontakteNetwokHistory);
		
		if (!fbActive.isEmpty()) result.add("FB");
		if (!vkActive.isEmpty()) result.add("VK");
		
		return result;
	}

	public String getLevel3SocialDNAAccountId() {
		return level3SocialDNAAccountId;
	}

	public String getName() {
		return name;
	}

	/**
	 * Every profile setter stamps lastChangedUserInfoTimeMillis, even when the new value equals
	 * the old one.
	 */
	public void setName(String name) {
		this.name = name;
		this.lastChangedUserInfoTimeMillis = DateTime.now().getMillis();
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
		this.lastChangedUserInfoTimeMillis = DateTime.now().getMillis();
	}

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
		this.lastChangedUserInfoTimeMillis = DateTime.now().getMillis();
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public void setPictureUrl(String pictureUrl) {
		this.pictureUrl = pictureUrl;
		this.lastChangedUserInfoTimeMillis = DateTime.now().getMillis();
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
		this.lastChangedUserInfoTimeMillis = DateTime.now().getMillis();
	}

	public long getRegistrationTimeMillis() {
		return registrationTimeMillis;
	}

	public long getLastUpdatedTimeMillis() {
		return lastUpdatedTimeMillis;
	}

	public long getLastChangedUserInfoTimeMillis() {
		return lastChangedUserInfoTimeMillis;
	}

	public AchievementsVO getDnaAchievements() {
		return dnaAchievements;
	}

	public Map<String, AchievementsVO> getFacebookSocialNetworkAchievementMap() {
		return facebookSocialNetworkAchievementMap;
	}

	public Map<String, TreeSet<SocialNetworkHistoryVO>> getFacebookNetwokHistory() {
		return facebookNetwokHistory;
	}

	public Map<String, AchievementsVO> getVkontakteSocialNetworkAchievementMap() {
		return vkontakteSocialNetworkAchievementMap;
	}

	public Map<String, TreeSet<SocialNetworkHistoryVO>> getVkontakteNetwokHistory() {
		return vkontakteNetwokHistory;
	}

	public Map<String, AchievementsVO> getTwitterSocialNetworkAchievementMap() {
		return twitterSocialNetworkAchievementMap;
	}

	public Map<String, TreeSet<SocialNetworkHistoryVO>> getTwitterNetwokHistory() {
		return twitterNetwokHistory;
	}

	public Map<String, AchievementsVO> getLinkedInSocialNetworkAchievementMap() {
		return linkedInSocialNetworkAchievementMap;
	}

	public Map<String, TreeSet<SocialNetworkHistoryVO>> getLinkedInNetwokHistory() {
		return linkedInNetwokHistory;
	}

	public Collection<RiakLink> getRiakLinks() {
		return riakLinks;
	}

	/**
	 * Replaces the link collection wholesale; the add and remove calls above then act on the
	 * collection supplied here.
	 */
	public void setRiakLinks(Collection<RiakLink> riakLinks) {
		this.riakLinks = riakLinks;
	}

	/**
	 * Returns the ids of the active level 2 accounts, the one with the latest
	 * history event first, followed by all the others.
	 *
	 * @return an empty list if the social network is missing or not active, one
	 *         id if it is active, several ids if it is in conflict state
	 */
	public static ArrayList<String> foundActiveAndConflictedSocialNetworks(
			Map<String, TreeSet<SocialNetworkHistoryVO>> networkHistory) {

		ArrayList<String> tmpList = new ArrayList<>();
		// A null map, meaning the network was never linked, yields an empty list.
		if (networkHistory == null)
			return tmpList;
		// select active accounts
		for (String eachLevel2Account : networkHistory.keySet()) {
			// An account is active when the first element of its history set is ADDED; null or
			// empty histories are skipped.
			TreeSet<SocialNetworkHistoryVO> historySet = networkHistory.get(eachLevel2Account);
			if (historySet == null || historySet.isEmpty())
				continue;
			if (historySet.first().getHistoryEvent().equals(SocialNetworkHistoryEvent.ADDED.name()))
				tmpList.add(eachLevel2Account);

		}

		// Zero or one active id needs no ordering.
		if (tmpList.isEmpty())
			return tmpList;
		else if (tmpList.size() == 1)
			return tmpList;
		else {
			// Picks the id whose first event has the largest historyEventTimeMillis. The
			// comparison is strict, so on a tie the id met first in map order wins. Example: "a"
			// at 100 and "b" at 300 both active gives [b, a].
			String tmpLatest = tmpList.get(0);
			SocialNetworkHistoryVO tmpLatestHistoryEvent = networkHistory.get(tmpLatest).first();
			for (String eachLatest : tmpList)
				if (networkHistory.get(eachLatest).first().getHistoryEventTimeMillis() > tmpLatestHistoryEvent
						.getHistoryEventTimeMillis()) {
					tmpLatest = eachLatest;
					tmpLatestHistoryEvent = networkHistory.get(eachLatest).first();
				}
			ArrayList<String> result = new ArrayList<>();
			result.add(tmpLatest);
			// The remaining ids keep the map's iteration order, which need not be sorted.
			for (String other : tmpList)
				if (!other.equals(tmpLatest))
					result.add(other);
			return result;
		}
	}

	public static Future<Level3SocialDNAAccountEntity> fetchById(String level3SocialDNAAccountId, Token token) {
		// The fetch and store wrappers pass this class to RiakCommon; the Sync variants block, and
		// the others return futures.
		return RiakCommon.fetchEntityById(level3SocialDNAAccountId, Level3SocialDNAAccountEntity.class, token);
	}

	public static Level3SocialDNAAccountEntity fetchByIdSync(String level3SocialDNAAccountId, Token token) {
		return RiakCommon.fetchEntityByIdSync(level3SocialDNAAccountId, Level3SocialDNAAccountEntity.class, token);
	}

	public static Future<Void> store(Level3SocialDNAAccountEntity level3SocialDNAAccountEntity, Token token) {
		return RiakCommon.storeEntity(level3SocialDNAAccountEntity, token);
	}

	public static void storeSync(Level3SocialDNAAccountEntity level3SocialDNAAccountEntity, Token token) {
		RiakCommon.storeEntitySync(level3SocialDNAAccountEntity, token);
	}

	public static Future<Level3SocialDNAAccountEntity> createFromUserProfileView(
			UserProfileView socialNetworkUserProfileView, Token token) {
		// The monitor starts before the entity is built, so the measured span covers building,
		// storing and registering the id.
		final JMonitor level3Monitor = JMonitorFactory
				.start("DB: Level3SocialDNAAccountEntity.createFromUserProfileView");
		final Level3SocialDNAAccountEntity newAccount = new Level3SocialDNAAccountEntity(socialNetworkUserProfileView);
		// Chain of steps: store the new entity, then report its id to
		// Level3SocialDNAIdsHolderEntity, then yield the entity. Each flatMap runs only if the
		// previous future succeeded, so a failed store means the id holder is never told.
		return store(newAccount, token).flatMap(new Mapper<Void, Future<Level3SocialDNAAccountEntity>>() {
			@Override
			public Future<Level3SocialDNAAccountEntity> apply(Void parameter) {
				// The store future carries Void, so this step puts the locally built entity back
				// into the chain.
				return Futures.successful(newAccount);
			}
		}, Riak.getExecutionContext()).flatMap(new Mapper<Level3SocialDNAAccountEntity, Future<Level3SocialDNAAccountEntity>>() {
			@Override
			public Future<Level3SocialDNAAccountEntity> apply(
					final Level3SocialDNAAccountEntity createdLevel3dnaAccount) {
				// The entity is handed on only after the id holder's future completes, and a
				// failure there fails the whole result.
				return Level3SocialDNAIdsHolderEntity
						.informAboutNewLevel3SocialDNAAccount(createdLevel3dnaAccount.getLevel3SocialDNAAccountId(),
								token)
						.flatMap(new Mapper<Void, Future<Level3SocialDNAAccountEntity>>() {
							@Override
							public Future<Level3SocialDNAAccountEntity> apply(Void parameter) {
								return Futures.successful(createdLevel3dnaAccount);
							}
						}, Riak.getExecutionContext());
			}
		}, Riak.getExecutionContext()).andThen(new OnComplete<Level3SocialDNAAccountEntity>() {
			// andThen runs once the chain finishes, whether it succeeded or failed, and leaves the
			// result unchanged.
			public void onComplete(Throwable throwable, Level3SocialDNAAccountEntity level3SocialDNAAccountEntity)
					throws Throwable {
				level3Monitor.stop();
			}
		}, Riak.getExecutionContext());
	}

	public static Future<Map<String, Object>> linkWalkToAllConnectedSocialLevel2Accounts(
			String fromLevel3SocialDNAAccountID, Token token) {
		final JMonitor level3Monitor = JMonitorFactory
				.start("DB: Level3SocialDNAAccountEntity.linkWalkToAllConnectedSocialLevel2Accounts");
		// Follows the social-account links from this account with no target class and returns
		// RiakCommon's raw result map as is.
		return RiakCommon.linkWalk(fromLevel3SocialDNAAccountID, Level3SocialDNAAccountEntity.class, null,
				Constants.TAG_LINK_SOCIAL_ACCOUNT.asString(), token)
				.andThen(new OnComplete<Map<String, Object>>() {
					public void onComplete(Throwable throwable, Map<String, Object> stringObjectMap) throws Throwable {
						level3Monitor.stop();
					}
				}, Riak.getExecutionContext());
	}

	public static Map<String, Object> linkWalkToAllConnectedSocialLevel2AccountsSync(
			String fromLevel3SocialDNAAccountID, Token token) {
		final JMonitor level3Monitor = JMonitorFactory
				.start("DB: Level3SocialDNAAccountEntity.linkWalkToAllConnectedSocialLevel2AccountsSync");
		// The finally block stops the monitor even when the walk throws.
		try {

			return RiakCommon.linkWalkSync(fromLevel3SocialDNAAccountID, Level3SocialDNAAccountEntity.class, null,
					Constants.TAG_LINK_SOCIAL_ACCOUNT.asString(), token);
		} finally {
			level3Monitor.stop();
		}
	}

	@SuppressWarnings("unchecked")
	public static Future<List<Level1AccountEntity>> linkWalkToAllConnectedLevel1Accounts(
			String fromLevel3SocialDNAAccountID, Token token) {
		final JMonitor level3Monitor = JMonitorFactory
				.start("DB: Level3SocialDNAAccountEntity.linkWalkToAllConnectedLevel1Accounts");
		// Walks the level-1-account links, typed to Level1AccountEntity, and reads the list stored
		// under the "BA" entry of the result map.
		return RiakCommon.linkWalk(fromLevel3SocialDNAAccountID, Level3SocialDNAAccountEntity.class,
				Level1AccountEntity.class, Constants.TAG_LINK_LEVEL1_ACCOUNT.asString(), token)
				.flatMap(new Mapper<Map<String, Object>, Future<List<Level1AccountEntity>>>() {
					@Override
					public Future<List<Level1AccountEntity>> apply(final Map<String, Object> fetchedMap) {
						return Futures.future(new Callable<List<Level1AccountEntity>>() {
							@Override
							public List<Level1AccountEntity> call() throws Exception {
								// A missing "BA" entry yields an empty list rather than null, so
								// callers can iterate the result directly.
								if (fetchedMap.get("BA") == null)
									return new ArrayList<Level1AccountEntity>();
								return (ArrayList<Level1AccountEntity>) fetchedMap.get("BA");
							}
						}, Riak.getExecutionContext());
					}
				}, Riak.getExecutionContext()).andThen(new OnComplete<List<Level1AccountEntity>>() {
					public void onComplete(Throwable throwable, List<Level1AccountEntity> level1AccountEntities)
							throws Throwable {
						level3Monitor.stop();
					}
				}, Riak.getExecutionContext());
	}

	@SuppressWarnings("unchecked")
	public static List<Level1AccountEntity> linkWalkToAllConnectedLevel1AccountsSync(
			String fromLevel3SocialDNAAccountID, Token token) {
		final JMonitor level3Monitor = JMonitorFactory
				.start("DB: Level3SocialDNAAccountEntity.linkWalkToAllConnectedLevel1AccountsSync");
		try {
			Map<String, Object> fetchedMap = RiakCommon.linkWalkSync(fromLevel3SocialDNAAccountID,
					Level3SocialDNAAccountEntity.class, Level1AccountEntity.class,
					Constants.TAG_LINK_LEVEL1_ACCOUNT.asString(), token);
			// Same extraction as the async version, done inline; the monitor is still stopped in
			// finally.
			if (fetchedMap.get("BA") == null)
				return new ArrayList<Level1AccountEntity>();
			return (ArrayList<Level1AccountEntity>) fetchedMap.get("BA");
		} finally {
			level3Monitor.stop();
		}
	}

}
