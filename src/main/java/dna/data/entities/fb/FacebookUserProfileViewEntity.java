/*
 * Builds, stores and loads the Riak-backed profile view of a Facebook user: identity fields,
 * computed achievements, and the user's friends split into plain network friends and Social DNA
 * friends. The create methods derive the view and level-2 account ids from the Facebook user id
 * and read profile fields from the state's getMe(). They then run the achievement calculation and
 * classify every friend by fetching the friend's level-2 account and, if it is enabled, its
 * level-3 account. The asynchronous pair chains Akka futures on Riak's execution context, and the
 * synchronous pair does the same steps blocking in sequence. Both store the view before handing it
 * back.
 */
package dna.data.entities.fb;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;
import akka.dispatch.OnComplete;

import com.basho.riak.client.convert.RiakIndex;
import com.basho.riak.client.convert.RiakKey;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import dna.data.AccountIdMapper;
import dna.data.dao.Riak;
import dna.data.dao.RiakCommon;
import dna.data.dao.RiakEntity;
import dna.data.engine.SocialNetworkEngine;
import dna.data.entities.Level3SocialDNAAccountEntity;
import dna.data.entities.UserProfileView;
import dna.data.vo.common.AchievementsVO;
import dna.data.vo.common.NetworkFriendVO;
import dna.data.vo.common.SocialDNAFriendVO;
import dna.data.vo.fb.FacebookUserProfileVO;
import dna.play.util.identity.Token;
import dna.play.util.jmonitor.JMonitor;
import dna.play.util.jmonitor.JMonitorFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import scala.concurrent.Future;

/**
 * Persisted in Riak under BUCKET_NAME, keyed by userProfileViewId, with lastWriteWins set in the
 * entity annotation.
 */
@RiakEntity(bucketName = FacebookUserProfileViewEntity.BUCKET_NAME, lastWriteWins = true)
public class FacebookUserProfileViewEntity implements UserProfileView
{
	public static final String BUCKET_NAME = "facebook.user.profile.view";

	// Fixed fields ----------------------------------

	@JsonProperty private final @RiakKey String userProfileViewId;
	/**
	 * Indexed as a Riak secondary index, so a view can be found by Facebook user id and not only
	 * by its key.
	 */
	@JsonProperty private @RiakIndex(name = "facebookUserId") String facebookUserId;
	/**
	 * Also indexed, allowing lookup by the level-2 Facebook account id, which is derived from the
	 * same Facebook user id as the key.
	 */
	@JsonProperty private @RiakIndex(name = "level2FacebookAccountId") String level2FacebookAccountId;
	@JsonProperty private String facebookUserStateId;
	@JsonProperty private String name;
	@JsonProperty private String gender;
	@JsonProperty private String locale;
	@JsonProperty private String pictureUrl;
	@JsonProperty private String email;

	// Calculated Fields ------------------------------
	@JsonProperty private AchievementsVO networkAchievements;
	@JsonProperty private List<NetworkFriendVO> networkFriends;
	@JsonProperty private List<SocialDNAFriendVO> socialDNAFriends;

	/**
	 * Used by Jackson to rebuild the entity from stored JSON and by the create methods below. Each
	 * friend list is copied into a fresh ArrayList, and a null list becomes empty, so the entity
	 * never shares a caller's list and the getters never see null.
	 */
	@Deprecated
	@JsonCreator
	public FacebookUserProfileViewEntity(@JsonProperty("userProfileViewId") String userProfileViewId,
										 @JsonProperty("facebookUserId") String facebookUserId,
                                         @JsonProperty("level2FacebookAccountId") String level2FacebookAccountId,
										 @JsonProperty("facebookUserStateId") String facebookUserStateId,
										 @JsonProperty("name") String name,
										 @JsonProperty("gender") String gender,
										 @JsonProperty("locale") String locale,
										 @JsonProperty("pictureUrl") String pictureUrl,
										 @JsonProperty("email") String email,
										 @JsonProperty("networkAchievements") AchievementsVO networkAchievements,
										 @JsonProperty("networkFriends") List<NetworkFriendVO> networkFriends,
										 @JsonProperty("socialDNAFriends") List<SocialDNAFriendVO> socialDNAFriends)
	{
		this.userProfileViewId = userProfileViewId;
		this.facebookUserId = facebookUserId;
		this.level2FacebookAccountId = level2FacebookAccountId;
		this.facebookUserStateId = facebookUserStateId;
		this.name = name;
		this.gender = gender;
		this.locale = locale;
		this.pictureUrl = pictureUrl;
		this.email = email;

		this.networkAchievements = networkAchievements;

		this.networkFriends = new ArrayList<NetworkFriendVO>();
		if (networkFriends != null)
			this.networkFriends.addAll(networkFriends);

		this.socialDNAFriends = new ArrayList<SocialDNAFriendVO>();
		if (socialDNAFriends != null)
			this.socialDNAFriends.addAll(socialDNAFriends);

	}

	public String getUserProfileViewId()
	{
		return userProfileViewId;
	}

	public String getFacebookUserStateId()
	{
		return facebookUserStateId;
	}

	public String getFacebookUserId()
	{
		return facebookUserId;
	}

	public String getLevel2FacebookAccountId()
	{
		return level2FacebookAccountId;
	}

	public String getName()
	{
		return name;
	}

	public String getGender()
	{
		return gender;
	}

	public String getLocale()
	{
		return locale;
	}

	public String getPictureUrl()
	{
		return pictureUrl;
	}

	public String getEmail()
	{
		return email;
	}

	public AchievementsVO getNetworkAchievements()
	{
		return networkAchievements;
	}

	public List<NetworkFriendVO> getNetworkFriends()
	{
		return new ArrayList<NetworkFriendVO>(this.networkFriends); // Returns a copy
	}

	public List<SocialDNAFriendVO> getSocialDNAFriends()
	{
		return new ArrayList<SocialDNAFriendVO>(this.socialDNAFriends); // Returns a copy
	}

	/**
	 * Kept out of JSON because it only repeats level2FacebookAccountId under the network-neutral
	 * name the UserProfileView interface asks for.
	 */
	@JsonIgnore
	@Override
	public String getSocialNetworkLevel2AccountId()
	{
		return this.level2FacebookAccountId;
	}

	/**
	 * Fixed tag naming the social network for every view of this class; excluded from JSON since
	 * it is not stored state.
	 */
	@JsonIgnore
	@Override
	public String getSocialNetworkName()
	{
		return "FB";
	}

	// Static Fetch methods ------------------------------
	public static Future<FacebookUserProfileViewEntity> fetchById(String userProfileViewId, final Token token)
	{
		// Returns a future of the stored view for this key, as loaded by the shared Riak helper.
		return RiakCommon.fetchEntityById(userProfileViewId, FacebookUserProfileViewEntity.class, token);
	}

	public static FacebookUserProfileViewEntity fetchByIdSync(String userProfileViewId, final Token token)
	{
		return RiakCommon.fetchEntityByIdSync(userProfileViewId, FacebookUserProfileViewEntity.class, token);
	}

	/**
	 * The future completes when the write is done; the create methods chain on it so they hand
	 * back a view only after it is stored.
	 */
	public static Future<Void> store(FacebookUserProfileViewEntity facebookUserProfileViewEntity, final Token token)
	{
		return RiakCommon.storeEntity(facebookUserProfileViewEntity, token);
	}

	public static void storeSync(FacebookUserProfileViewEntity facebookUserProfileViewEntity, final Token token)
	{
		RiakCommon.storeEntitySync(facebookUserProfileViewEntity, token);
	}

	/**
	 * Builds the view from a Facebook profile state, stores it, and completes with the stored
	 * view. Any failure in the achievement calculation, a friend lookup or the store fails the
	 * returned future, and in that case no view is returned.
	 */
	public static Future<FacebookUserProfileViewEntity> createFromFacebookUserProfileState(
											final FacebookUserProfileStateEntity facebookState,
											final Token token)
	{
		// The timer covers the whole asynchronous chain and is stopped in the final andThen
		// callback, not when this method returns.
		final JMonitor monitor = JMonitorFactory.start("DB: FacebookUserProfileViewEntity.createFromFacebookUserProfileState");

		final String facebookUserId = facebookState.getFacebookUserId();
		// The key and the level-2 id both come from the Facebook user id, and friends' level-2 ids
		// are derived the same way below, so a user's own level-2 id matches what friend lookups
		// fetch.
		final String userProfileViewId = AccountIdMapper.createFacebookUserProfileViewId(facebookUserId);
		final String level2FacebookAccountId = AccountIdMapper.createLevel2FacebookAccountId(facebookUserId);
		final String name = facebookState.getMe().getName();
		final String gender = facebookState.getMe().getGender();
		final String locale = facebookState.getMe().getLocale();
		final String pictureUrl = facebookState.getMe().getPictureUrl();
		final String email = facebookState.getMe().getEmail();

		// calculateFBSync blocks, so it is wrapped in a future on Riak's execution context and the
		// caller's thread is not held.
		Future<AchievementsVO> calculateAchievementsFuture =
				Futures.future(new Callable<AchievementsVO>() {
					@Override
					public AchievementsVO call() throws Exception {
						return SocialNetworkEngine.calculateFBSync(facebookState);
					}
				}, Riak.getExecutionContext());

		return calculateAchievementsFuture.flatMap(new Mapper<AchievementsVO, Future<FacebookUserProfileViewEntity>>() {
			@Override
			public Future<FacebookUserProfileViewEntity> apply(final AchievementsVO calculatedAchievements) {

				// With no friends there is nothing to classify, so the view is built with empty
				// lists and stored directly.
				if(facebookState.getFriends().isEmpty()){
					final FacebookUserProfileViewEntity userView = new FacebookUserProfileViewEntity(
							userProfileViewId,
							facebookUserId,
							level2FacebookAccountId,
							facebookState.getUserProfileStateId(),
							name,
							gender,
							locale,
							pictureUrl,
							email,
							calculatedAchievements,
							new ArrayList<NetworkFriendVO>(0),
							new ArrayList<SocialDNAFriendVO>()
					);

					// Mapping the store's Void result to the view makes the returned future wait
					// for the write and carry any store failure.
					return store(userView, token).flatMap(new Mapper<Void, Future<FacebookUserProfileViewEntity>>(){
						@Override
						public Future<FacebookUserProfileViewEntity> apply(Void parameter){
							return Futures.successful(userView);
						}
					}, Riak.getExecutionContext());
				}

				// Classify each friend as a plain network friend or a Social DNA friend
				List<Future<Map<String, Object>>> futureList = new ArrayList<Future<Map<String, Object>>>();

				for(FacebookUserProfileVO eachFacebookProfileVO : facebookState.getFriends()){
					// Each lookup future is created here, so all friend lookups run concurrently
					// rather than one after another.
					futureList.add(getIsItSocialDNAFriendOrNotFuture(eachFacebookProfileVO, token));
				}
				// Futures.sequence keeps the order of futureList, so friends keep their getFriends
				// order within each category; if any single lookup fails, the combined future
				// fails.
				final Future<Iterable<Map<String, Object>>> iterableFuture = Futures.sequence(futureList, Riak.getExecutionContext());

				return iterableFuture.flatMap(new Mapper<Iterable<Map<String, Object>>, Future<FacebookUserProfileViewEntity>>() {
					@Override
					public Future<FacebookUserProfileViewEntity> apply(final Iterable<Map<String, Object>> iterableMap) {
						// Partitioning runs as its own future on Riak's execution context, after
						// every lookup has finished.
						return Futures.future(new Callable<FacebookUserProfileViewEntity>() {
							@Override
							public FacebookUserProfileViewEntity call() throws Exception {
								List<NetworkFriendVO> networkFriends = new ArrayList<NetworkFriendVO>();
								List<SocialDNAFriendVO> socialDNAFriends = new ArrayList<SocialDNAFriendVO>();
								for(Map<String, Object> eachMap : iterableMap){
									// Each map from the classifier holds one entry keyed by the
									// VO's message type; this relies on those types being exactly
									// these two strings, and a map with neither key is silently
									// left out of both lists.
									if(eachMap.containsKey("fbFriendUserProfile")){
										networkFriends.add((NetworkFriendVO) eachMap.get("fbFriendUserProfile"));
									}else if(eachMap.containsKey("dnaFriendUserProfile")){
										socialDNAFriends.add((SocialDNAFriendVO) eachMap.get("dnaFriendUserProfile"));
									}
								}

								return new FacebookUserProfileViewEntity(
										userProfileViewId,
										facebookUserId,
										level2FacebookAccountId,
										facebookState.getUserProfileStateId(),
										name,
										gender,
										locale,
										pictureUrl,
										email,
										calculatedAchievements,
										networkFriends,
										socialDNAFriends
								);
							}
						}, Riak.getExecutionContext()).flatMap(new Mapper<FacebookUserProfileViewEntity, Future<FacebookUserProfileViewEntity>>() {
                                @Override
                                public Future<FacebookUserProfileViewEntity> apply(final FacebookUserProfileViewEntity createdView) {
                                    // As in the no-friends branch, the view is returned only once
                                    // the store has completed.
                                    return store(createdView, token).flatMap(new Mapper<Void, Future<FacebookUserProfileViewEntity>>() {
                                        @Override
                                        public Future<FacebookUserProfileViewEntity> apply(Void parameter) {
                                            return Futures.successful(createdView);
                                        }
                                    }, Riak.getExecutionContext());
                                }
                            },
                                Riak.getExecutionContext()
                        );
					}
				}, Riak.getExecutionContext());
			}
		}, Riak.getExecutionContext()).andThen(new OnComplete<FacebookUserProfileViewEntity>(){
			// Runs on success and on failure alike, so the timer is always stopped; andThen passes
			// the original result or error through unchanged.
			@Override
			public void onComplete(Throwable throwable, FacebookUserProfileViewEntity facebookUserProfileViewEntity) throws Throwable {
				monitor.stop();
			}
		}, Riak.getExecutionContext());
	}

	/**
	 * Classifies one friend as a network friend or a Social DNA friend, completing with a
	 * single-entry map keyed by the chosen VO's message type. It does one fetch when the friend
	 * has no usable level-2 account, and two otherwise.
	 */
	private static Future<Map<String, Object>> getIsItSocialDNAFriendOrNotFuture(final FacebookUserProfileVO profileVO, final Token token){
		final JMonitor getIsSocialMonitor = JMonitorFactory.start("DB: FacebookUserProfileViewEntity.getIsItSocialDNAFriendOrNotFuture");
		// The friend's Facebook id is mapped to a level-2 account id with the same rule used for
		// the user's own account.
		final String level2accountId = AccountIdMapper.createLevel2FacebookAccountId(profileVO.getId());
		Future<Level2FacebookAccountEntity> level2FacebookAccountEntityFuture = Level2FacebookAccountEntity.fetchById(level2accountId ,token);
		Future<Map<String,Object>> mapFuture = level2FacebookAccountEntityFuture.flatMap(new Mapper<Level2FacebookAccountEntity, Future<Map<String, Object>>>() {
			@Override
			public Future<Map<String, Object>> apply(final Level2FacebookAccountEntity fetchedFromDBLevel2account) {
				// A null or disabled level 2 account means the friend has no Social DNA account, so it
				// is wrapped as a network friend right away, with no further fetch.
				if(fetchedFromDBLevel2account ==null || !fetchedFromDBLevel2account.getEnabled()){
					NetworkFriendVO networkFriendVO = NetworkFriendVO.createFrom(profileVO);
					Map<String, Object> resultMap = new HashMap<String, Object>();
					resultMap.put(networkFriendVO.getMessageType(), networkFriendVO);
					return Futures.successful(resultMap);
				} else{
					// Only an enabled level-2 account leads here; it points to the level-3 account
					// used to build a Social DNA friend.
					Future<Level3SocialDNAAccountEntity> level3AccountFuture = Level3SocialDNAAccountEntity.fetchById(
							fetchedFromDBLevel2account.getLevel3SocialDNAAccountId(), token);
					return level3AccountFuture.flatMap(new Mapper<Level3SocialDNAAccountEntity, Future<Map<String, Object>>>() {
						@Override
						public Future<Map<String, Object>> apply(final Level3SocialDNAAccountEntity fetchedLevel3Account) {
							return Futures.future(new Callable<Map<String, Object>>() {
								@Override
								public Map<String, Object> call() throws Exception {
									Map<String, Object> resultMap = new HashMap<String, Object>();
									// An enabled level-2 account whose level-3 account is missing
									// still yields a network friend, so every friend lands in
									// exactly one list.
									if(fetchedLevel3Account == null){
										NetworkFriendVO networkFriendVO = NetworkFriendVO.createFrom(profileVO);
										resultMap.put(networkFriendVO.getMessageType(), networkFriendVO);
									}else{
										SocialDNAFriendVO socialDNAFriendVO = SocialDNAFriendVO.createFromLevel3SocialDNAAccount(fetchedLevel3Account);
										resultMap.put(socialDNAFriendVO.getMessageType(), socialDNAFriendVO);
									}
									return resultMap;
								}
							}, Riak.getExecutionContext());
						}
					}, Riak.getExecutionContext());
				}
			}
		}, Riak.getExecutionContext());

		// Stops this friend's timer whether the fetches succeed or fail, without changing the
		// result.
		return mapFuture.andThen(new OnComplete<Map<String, Object>>() {
			@Override
			public void onComplete(Throwable throwable, Map<String, Object> map) throws Throwable {
				getIsSocialMonitor.stop();
			}
		}, Riak.getExecutionContext());

	}

	/**
	 * Blocking counterpart of createFromFacebookUserProfileState with the same classification
	 * rules; it stores the view before returning it, and any fetch or store exception propagates
	 * to the caller.
	 */
	public static FacebookUserProfileViewEntity createFromFacebookUserProfileStateSync(FacebookUserProfileStateEntity facebookState, Token token)
	{
		// Stopped in the finally block, so the timer ends on normal return and on any exception.
		final JMonitor monitor = JMonitorFactory.start("DB: FacebookUserProfileViewEntity.createFromFacebookUserProfileStateSync");
		try {

			final String facebookUserId = facebookState.getFacebookUserId();
			final String userProfileViewId = AccountIdMapper.createFacebookUserProfileViewId(facebookUserId);
			final String level2FacebookAccountId = AccountIdMapper.createLevel2FacebookAccountId(facebookUserId);
			final String name = facebookState.getMe().getName();
			final String gender = facebookState.getMe().getGender();
			final String locale = facebookState.getMe().getLocale();
			final String pictureUrl = facebookState.getMe().getPictureUrl();
			final String email = facebookState.getMe().getEmail();

			// Computed inline on the calling thread, before any friend lookups.
			final AchievementsVO calculatedAchievements = SocialNetworkEngine.calculateFBSync(facebookState);

			if (facebookState.getFriends().isEmpty()) {
				final FacebookUserProfileViewEntity userView = new FacebookUserProfileViewEntity(userProfileViewId, facebookUserId, level2FacebookAccountId,
						facebookState.getUserProfileStateId(), name, gender, locale, pictureUrl, email,
						calculatedAchievements, new ArrayList<NetworkFriendVO>(0), new ArrayList<SocialDNAFriendVO>());
				storeSync(userView, token);
				return userView;
			} else {
				// classify each friend
				final List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
				// Lookups run one after another. For example, three friends where only one has an
				// enabled level-2 account with a level-3 account cost 1 + 1 + 2 = 4 blocking
				// fetches.
				for (FacebookUserProfileVO eachFacebookProfileVO : facebookState.getFriends()) {
					Map<String, Object> eachMap = getIsItSocialDNAFriendOrNotSync(eachFacebookProfileVO, token);
					mapList.add(eachMap);
				}

				// put friends into list

				List<NetworkFriendVO> networkFriends = new ArrayList<NetworkFriendVO>();
				List<SocialDNAFriendVO> socialDNAFriends = new ArrayList<SocialDNAFriendVO>();
				// Same key-based partition as the asynchronous path; list order follows getFriends
				// order.
				for (Map<String, Object> eachMap : mapList) {
					if (eachMap.containsKey("fbFriendUserProfile")) {
						networkFriends.add((NetworkFriendVO) eachMap.get("fbFriendUserProfile"));
					} else if (eachMap.containsKey("dnaFriendUserProfile")) {
						socialDNAFriends.add((SocialDNAFriendVO) eachMap.get("dnaFriendUserProfile"));
					}
				}

				final FacebookUserProfileViewEntity userView = new FacebookUserProfileViewEntity(userProfileViewId, facebookUserId,
						level2FacebookAccountId, facebookState.getUserProfileStateId(), name, gender, locale, pictureUrl, email,
						calculatedAchievements, networkFriends, socialDNAFriends);
				// If storeSync throws, no view is returned and the exception reaches the caller.
				storeSync(userView, token);
				return userView;
			}
		}finally {
			monitor.stop();
		}
	}

	/**
	 * Blocking form of getIsItSocialDNAFriendOrNotFuture: it returns a one-entry map keyed by
	 * message type, holding a NetworkFriendVO or a SocialDNAFriendVO.
	 */
	private static Map<String, Object> getIsItSocialDNAFriendOrNotSync(FacebookUserProfileVO profileVO, Token token){
		final JMonitor isSocialDNAMonitor = JMonitorFactory.start("DB: FacebookUserProfileViewEntity.getIsItSocialDNAFriendOrNotSync");
		try {

			final String level2accountId = AccountIdMapper.createLevel2FacebookAccountId(profileVO.getId());
			Level2FacebookAccountEntity fetchedFromDBLevel2account = Level2FacebookAccountEntity.fetchByIdSync(level2accountId, token);

			// Same rule as the asynchronous path: a missing or disabled level-2 account makes a
			// network friend with no level-3 fetch.
			if (fetchedFromDBLevel2account == null || !fetchedFromDBLevel2account.getEnabled()) {
				NetworkFriendVO networkFriendVO = NetworkFriendVO.createFrom(profileVO);
				Map<String, Object> resultMap = new HashMap<String, Object>();
				resultMap.put(networkFriendVO.getMessageType(), networkFriendVO);
				return resultMap;
			} else {
				Level3SocialDNAAccountEntity fetchedLevel3Account = Level3SocialDNAAccountEntity.fetchByIdSync(fetchedFromDBLevel2account.getLevel3SocialDNAAccountId(), token);

				Map<String, Object> resultMap = new HashMap<String, Object>();
				// A missing level-3 account falls back to a network friend built from the Facebook
				// profile.
				if(fetchedLevel3Account == null){
					NetworkFriendVO networkFriendVO = NetworkFriendVO.createFrom(profileVO);
					resultMap.put(networkFriendVO.getMessageType(), networkFriendVO);
				}else{
					SocialDNAFriendVO socialDNAFriendVO = SocialDNAFriendVO.createFromLevel3SocialDNAAccount(fetchedLevel3Account);
					resultMap.put(socialDNAFriendVO.getMessageType(), socialDNAFriendVO);
				}
				return resultMap;

			}
		}finally {
			// Runs on every exit, including an exception from either fetch.
			isSocialDNAMonitor.stop();
		}
	}


}
