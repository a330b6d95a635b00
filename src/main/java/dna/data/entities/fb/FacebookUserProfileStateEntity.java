/*
 * Holds a snapshot of one Facebook user's profile, friends, subscribers, own-wall posts and liked
 * object ids, stored as a Riak entity keyed by a state id derived from the user's Facebook id. The
 * async builder runs five Facebook fetches in parallel on the provider's execution context and
 * merges their single-key result maps into a new entity. It then stops a timing monitor and stores
 * the entity on Riak's execution context before handing it back. The sync builder does the same
 * fetches one after another on the calling thread. Fetch and store helpers delegate to RiakCommon
 * with the caller's Token.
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
import dna.data.vo.fb.FacebookPostVO;
import dna.data.vo.fb.FacebookUserProfileVO;
import dna.play.util.identity.Token;
import dna.play.util.jmonitor.JMonitor;
import dna.play.util.jmonitor.JMonitorFactory;
import dna.social.network.facebook.FacebookProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import scala.concurrent.Future;

/**
 * The Riak layer reads the bucket name and the lastWriteWins flag from this annotation;
 * BUCKET_NAME is a constant so the annotation can reference it.
 */
@RiakEntity(bucketName=FacebookUserProfileStateEntity.BUCKET_NAME, lastWriteWins=true)
public class FacebookUserProfileStateEntity {

	public static final String BUCKET_NAME = "facebook.user.profile.state";

	/**
	 * Riak key, set once in the constructor; both builders derive it from me's Facebook id through
	 * AccountIdMapper.
	 */
	@JsonProperty
	@RiakKey
	private final String userProfileStateId;

	/**
	 * These two are Riak secondary indexes, so a state can be looked up by Facebook user id or by
	 * level-2 account id instead of by key.
	 */
	@JsonProperty
	@RiakIndex(name = "facebookUserId")
	private String facebookUserId;

	@JsonProperty
	@RiakIndex(name = "level2FacebookAccountId")
	private String level2FacebookAccountId;

	@JsonProperty
	private FacebookUserProfileVO me;

	@JsonProperty
	private List<FacebookUserProfileVO> friends;

	@JsonProperty
	private List<FacebookUserProfileVO> subscribers;

	@JsonProperty
	private List<FacebookPostVO> posts;
	
	@JsonProperty
	private Set<String> allLikedObjectId;

	/**
	 * Each collection argument is copied into a fresh mutable collection, and a null argument
	 * becomes an empty one. The fields are therefore never null after construction, and later
	 * changes to the caller's collections do not reach the entity. me is kept as passed, with no
	 * copy and no null check. Jackson also uses this constructor to rebuild stored entities.
	 */
	@Deprecated
	@JsonCreator
	public FacebookUserProfileStateEntity(
			@JsonProperty("userProfileStateId") String userProfileStateId,
			@JsonProperty("facebookUserId") String facebookUserId,
			@JsonProperty("level2FacebookAccountId") String level2FacebookAccountId,
			@JsonProperty("me") FacebookUserProfileVO me,
			@JsonProperty("friends") List<FacebookUserProfileVO> friends,
			@JsonProperty("subscribers") List<FacebookUserProfileVO> subscribers,
			@JsonProperty("posts") List<FacebookPostVO> posts, 
			@JsonProperty("allLikedObjectId") Set<String> allLikedObjectId) {
		this.userProfileStateId = userProfileStateId;
		this.facebookUserId = facebookUserId;
		this.level2FacebookAccountId = level2FacebookAccountId;
		this.me = me;
		this.friends = new ArrayList<>();
		if (friends != null) {
			this.friends.addAll(friends);
		}
		this.subscribers = new ArrayList<>();
		if (subscribers != null) {
			this.subscribers.addAll(subscribers);
		}
		this.posts = new ArrayList<>();
		if (posts != null) {
			this.posts.addAll(posts);
		}
		this.allLikedObjectId = new HashSet<>();
		if (allLikedObjectId != null) {
			this.allLikedObjectId.addAll(allLikedObjectId);
		}
	}

	public String getUserProfileStateId() {
		return userProfileStateId;
	}

	public String getFacebookUserId() {
		return facebookUserId;
	}

	public String getLevel2FacebookAccountId() {
		return level2FacebookAccountId;
	}

	public FacebookUserProfileVO getMe() {
		return me;
	}

	/**
	 * Returns a copy, so callers can change the result without touching the entity's list. The
	 * other collection getters do the same, while getMe hands back the stored object itself.
	 */
	public List<FacebookUserProfileVO> getFriends() {
		return new ArrayList<>(friends);
	}

	public List<FacebookUserProfileVO> getSubscribers() {
		return new ArrayList<>(subscribers);
	}

	public List<FacebookPostVO> getPosts() {
		return new ArrayList<>(posts);
	}
	
	public Set<String> getAllLikedObjectId() {
		return new HashSet<>(allLikedObjectId);
	}

	/**
	 * Excluded from JSON, so this constant is not written into the stored document.
	 */
	@JsonIgnore
	public String getSocialNetworkName() {
		return "FB";
	}

	/**
	 * Non-blocking load by Riak key through RiakCommon; fetchByIdSync is the blocking form of the
	 * same lookup.
	 */
	public static Future<FacebookUserProfileStateEntity> fetchById(String userProfileStateId, Token token) {
		return RiakCommon.fetchEntityById(userProfileStateId, FacebookUserProfileStateEntity.class, token);
	}

	public static FacebookUserProfileStateEntity fetchByIdSync(String userProfileStateId, Token token) {
		return RiakCommon.fetchEntityByIdSync(userProfileStateId, FacebookUserProfileStateEntity.class, token);
	}	
	
	/**
	 * Non-blocking store whose future carries no value and only signals completion or failure;
	 * storeSync blocks instead.
	 */
	public static Future<Void> store(FacebookUserProfileStateEntity facebookUserProfileStateEntity, Token token) {
		return RiakCommon.storeEntity(facebookUserProfileStateEntity, token);
	}

	public static void storeSync(FacebookUserProfileStateEntity facebookUserProfileStateEntity, Token token) {
		RiakCommon.storeEntitySync(facebookUserProfileStateEntity, token);
	}

	/**
	 * The profile fetch must yield a non-null me, since its id builds both the key and the index
	 * value; otherwise me.getId() throws inside the merge callable and the returned future fails.
	 * The returned future also fails if any fetch or the store fails. On success it completes with
	 * the entity only after the store has finished.
	 */
	public static Future<FacebookUserProfileStateEntity> createFromFacebookByAccessToken(final String facebookAccessToken, final Token at) {
		// Stopped in the andThen below, before the store starts, so the monitor times the fetches
		// and the merge but not storage.
		final JMonitor monitor = JMonitorFactory.start("DB: FacebookUserProfileStateEntity.createFromFacebookByAccessToken");

		// Each fetch puts its result in a map under its own key because sequence needs one element
		// type; the merge step tells results apart by key rather than by position.
		List<Future<Map<String, Object>>> futures = new ArrayList<>();

		//fetch me
		Future<Map<String, Object>> fetchMeFuture = Futures.future(new Callable<Map<String, Object>>(){
			@Override
			public Map<String, Object> call() throws Exception {
				FacebookUserProfileVO me = FacebookProvider.fetchUserProfileByAccessToken(facebookAccessToken, at);
				Map<String, Object> resultMap = new HashMap<>();
				resultMap.put("me", me);
				return resultMap;
			}
		}, FacebookProvider.getExecutionContext());
		futures.add(fetchMeFuture);

		//fetch friends
		Future<Map<String, Object>> fetchFriendsFuture = Futures.future(new Callable<Map<String, Object>>(){
			@Override
			public Map<String, Object> call() throws Exception {
				List<FacebookUserProfileVO> friends = FacebookProvider.fetchUserFriendsByAccessToken(facebookAccessToken, at);				
				Map<String, Object> resultMap = new HashMap<>();
				resultMap.put("friends", friends);
				return resultMap;
			}
		}, FacebookProvider.getExecutionContext());
		futures.add(fetchFriendsFuture);

		//fetch subscribers
		Future<Map<String, Object>> fetchSubscribersFuture = Futures.future(new Callable<Map<String, Object>>(){
			@Override
			public Map<String, Object> call() throws Exception {
				List<FacebookUserProfileVO> subscribers = FacebookProvider.fetchUserSubscribersByAccessToken(facebookAccessToken, at);
				Map<String, Object> resultMap = new HashMap<>();
				resultMap.put("subscribers", subscribers);
				return resultMap;
			}
		}, FacebookProvider.getExecutionContext());
		futures.add(fetchSubscribersFuture);

		//fetch posts
		Future<Map<String, Object>> fetchPostsFuture = Futures.future(new Callable<Map<String, Object>>(){
			@Override
			public Map<String, Object> call() throws Exception {
				List<FacebookPostVO> posts = FacebookProvider.fetchUserPostsFromOwnWallByAccessToken(facebookAccessToken, at);
				Map<String, Object> resultMap = new HashMap<>();
				resultMap.put("posts", posts);
				return resultMap;
			}
		}, FacebookProvider.getExecutionContext());
		futures.add(fetchPostsFuture);
		
		//fetch all user likes
		Future<Map<String, Object>> fetchAllLikedObjectIdFuture = Futures.future(new Callable<Map<String, Object>>(){
			@Override
			public Map<String, Object> call() throws Exception {
				Set<String> likes = FacebookProvider.fetchUserAllUserLikesByAccessToken(facebookAccessToken, at);
				Map<String, Object> resultMap = new HashMap<>();
				resultMap.put("likes", likes);
				return resultMap;
			}
		}, FacebookProvider.getExecutionContext());
		futures.add(fetchAllLikedObjectIdFuture);
		
		//merge results and create new state
		Future<Iterable<Map<String, Object>>> finalFuture = Futures.sequence(futures, FacebookProvider.getExecutionContext());

		// The merge runs as a further future on the provider's context, not inside the flatMap
		// callback itself.
		Future<FacebookUserProfileStateEntity> createUserProfileStateEntityFuture = finalFuture.flatMap(new Mapper<Iterable<Map<String, Object>>, Future<FacebookUserProfileStateEntity>>(){
			@Override
			public Future<FacebookUserProfileStateEntity> apply(final Iterable<Map<String, Object>> resultMap) {
				return Futures.future(new Callable<FacebookUserProfileStateEntity>(){
					@Override
					public FacebookUserProfileStateEntity call() throws Exception {
						// A variable stays null if its fetch returned null, since a null value
						// matches no branch; the constructor then turns null collections into
						// empty ones. For example, if the friends fetch returns an empty list, the
						// map holds "friends" -> [], the value is non-null, and friends is set to
						// that empty list.
						FacebookUserProfileVO me = null; 
						List<FacebookUserProfileVO> friends = null;
						List<FacebookUserProfileVO> subscribers = null; 
						List<FacebookPostVO> posts = null;
						Set<String> allLikedObjectId = null; 
						// Each map holds exactly one entry, so at most one branch fires per map,
						// and each cast matches the type its fetch callable stored under that key.
						for (Map<String, Object> eachMap : resultMap) {
							if (eachMap.get("me") != null) {
								me = (FacebookUserProfileVO) eachMap.get("me");
							} else if (eachMap.get("friends") != null) {
								friends = (List<FacebookUserProfileVO>) eachMap.get("friends");
							} else if (eachMap.get("subscribers") != null) {
								subscribers = (List<FacebookUserProfileVO>) eachMap.get("subscribers");
							} else if (eachMap.get("posts") != null) {
								posts = (List<FacebookPostVO>) eachMap.get("posts");
							} else if (eachMap.get("likes") != null) {
								allLikedObjectId = (Set<String>) eachMap.get("likes");
							}
						}

						String userProfileStateId = AccountIdMapper.createFacebookUserProfileStateId(me.getId());
						String level2FacebookAccountId = AccountIdMapper.createLevel2FacebookAccountId(me.getId());
						FacebookUserProfileStateEntity newState = new FacebookUserProfileStateEntity(userProfileStateId, me.getId(), level2FacebookAccountId, me, friends, subscribers, posts, allLikedObjectId);
						return newState;
					}
				}, FacebookProvider.getExecutionContext());
			}
		}, FacebookProvider.getExecutionContext()).andThen(new OnComplete<FacebookUserProfileStateEntity>(){
			@Override
			public void onComplete(Throwable throwable, FacebookUserProfileStateEntity facebookUserProfileStateEntity) throws Throwable {
				// andThen runs on both success and failure, so the monitor stops even when a fetch
				// or the merge throws; the future it returns carries the same result.
				monitor.stop();
			}
		}, FacebookProvider.getExecutionContext());
		
		// Stores the built entity, then hands that same entity back. A store failure fails the
		// returned future instead.
		return createUserProfileStateEntityFuture.flatMap(new Mapper<FacebookUserProfileStateEntity, Future<FacebookUserProfileStateEntity>>(){
			@Override
			public Future<FacebookUserProfileStateEntity> apply(final FacebookUserProfileStateEntity createdEntity) {
				// The store's Void result is discarded, and Futures.successful wraps the already
				// built entity so the chain completes with it.
				return RiakCommon.storeEntity(createdEntity, at).flatMap(new Mapper<Void, Future<FacebookUserProfileStateEntity>>(){
					@Override
					public Future<FacebookUserProfileStateEntity> apply(Void parameter) {
						return Futures.successful(createdEntity);
					}
				}, Riak.getExecutionContext());
			}
		}, Riak.getExecutionContext());
		
	}
	
	/**
	 * Blocking form of the builder: the five fetches run one after another on the calling thread,
	 * so total time is their sum rather than the slowest one. It has the same need for a non-null
	 * me.
	 */
	public static FacebookUserProfileStateEntity createFromFacebookByAccessTokenSync(final String facebookAccessToken, final Token at) {
		JMonitor monitor = JMonitorFactory.start("DB: FacebookUserProfileStateEntity.createFromFacebookByAccessTokenSync");
		FacebookUserProfileStateEntity newState = null;
		// The try covers only fetching and building, so the finally stops the monitor even when a
		// fetch throws; that exception then propagates and nothing is stored.
		try {
			FacebookUserProfileVO me = FacebookProvider.fetchUserProfileByAccessToken(facebookAccessToken, at);
			List<FacebookUserProfileVO> friends = FacebookProvider.fetchUserFriendsByAccessToken(facebookAccessToken, at);
			List<FacebookUserProfileVO> subscribers = FacebookProvider.fetchUserSubscribersByAccessToken(facebookAccessToken, at);
			List<FacebookPostVO> posts = FacebookProvider.fetchUserPostsFromOwnWallByAccessToken(facebookAccessToken, at);
			Set<String> allLikedObjectId = FacebookProvider.fetchUserAllUserLikesByAccessToken(facebookAccessToken, at);

			String userProfileStateId = AccountIdMapper.createFacebookUserProfileStateId(me.getId());
			String level2FacebookAccountId = AccountIdMapper.createLevel2FacebookAccountId(me.getId());
			newState = new FacebookUserProfileStateEntity(userProfileStateId, me.getId(), level2FacebookAccountId, me, friends, subscribers, posts, allLikedObjectId);
		} finally {
			monitor.stop();
		}
		// Runs after the monitor stops, so the store is not timed. It is reached only when
		// construction succeeded, so newState is non-null here.
		RiakCommon.storeEntitySync(newState, at);
		return newState;
	}
	
}
