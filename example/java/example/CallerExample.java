/*
 * Runs the library end to end as an application would: two users sign in, then the first user's
 * links, rank, scores and friends are read back and the level-2 and level-3 id lists are printed.
 * Riak is shared static state, so the order in main is required: initialize first, then register
 * every entity class, then make entity calls, and tear down in the finally block. Each sign-in
 * builds its objects in dependency order: Graph API state, then the view, then the level-2 and
 * level-3 accounts, then the device's level-1 account with a link from level 3 back to it. Most
 * library calls return Scala futures, and await blocks on each one so the steps run one after
 * another.
 */
package example;

import akka.dispatch.ExecutionContexts;

import dna.data.AccountIdMapper;
import dna.data.dao.Riak;
import dna.data.dao.RiakCommon;
import dna.data.entities.Level1AccountEntity;
import dna.data.entities.Level3SocialDNAAccountEntity;
import dna.data.entities.fb.FacebookUserProfileStateEntity;
import dna.data.entities.fb.FacebookUserProfileViewEntity;
import dna.data.entities.fb.Level2FacebookAccountEntity;
import dna.data.entities.util.FacebookL2IdsHolderEntity;
import dna.data.entities.util.FacebookStateHistoryIdsHolderEntity;
import dna.data.entities.util.FacebookViewHistoryEntity;
import dna.data.entities.util.Level3SocialDNAIdsHolderEntity;
import dna.data.entities.vk.Level2VkontakteAccountEntity;
import dna.data.vo.common.NetworkFriendVO;
import dna.data.vo.common.SocialDNAFriendVO;
import dna.play.util.Constants;
import dna.play.util.identity.Token;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

/**
 * Plays the part of the Play application's controllers, which call this library: a user of the
 * Graph API signs in from a device and gets a Social DNA account, then a friend does the same.
 * Runs against Riak and the Graph API at their configured addresses (example/run starts the
 * stand-ins for it).
 */
public class CallerExample {

    /**
     * Blocks for at most 60 seconds; Await.result rethrows the future's failure, or throws a
     * TimeoutException when time runs out, so a hung Riak or Graph API call ends the run instead
     * of stalling it.
     */
    private static <T> T await(Future<T> future) throws Exception {
        return Await.result(future, Duration.create(60, "seconds"));
    }

    /** What a sign-in controller does: state, view, level-2 and level-3 accounts, and the device's level-1 account. */
    private static Level3SocialDNAAccountEntity signIn(String facebookAccessToken, String deviceId) throws Exception {
        // The level-1 id depends only on the device id ("BA" plus 64 hex digits, as
        // AccountIdMapperTest shows), so main can later rebuild the same token from the device id
        // alone.
        String level1Id = AccountIdMapper.createLevel1AccountId(deviceId);
        // The token names the level-1 account as the actor for every call below, even though that
        // account is stored only near the end of this method.
        Token token = new Token(level1Id);

        // The state must exist before the view, because the view is derived from it; both level-2
        // and level-3 accounts are then built from the view.
        FacebookUserProfileStateEntity state = FacebookUserProfileStateEntity.createFromFacebookByAccessTokenSync(facebookAccessToken, token);
        FacebookUserProfileViewEntity view = FacebookUserProfileViewEntity.createFromFacebookUserProfileStateSync(state, token);
        Level2FacebookAccountEntity level2 = await(Level2FacebookAccountEntity.createFromFacebookUserProfileView(view,
                facebookAccessToken, "5184000", token));
        Level3SocialDNAAccountEntity level3 = await(Level3SocialDNAAccountEntity.createFromUserProfileView(view, token));
        // The level-2 account can only learn its level-3 id once level 3 exists, so it is stored
        // after this assignment; storing it earlier would persist it without the id.
        level2.setLevel3SocialDNAAccountId(level3.getLevel3SocialDNAAccountId());
        Level2FacebookAccountEntity.storeSync(level2, token);

        // Both directions are recorded: the level-1 entity holds the level-3 id as a field, and
        // the Riak link added next lets a link walk from level 3 reach level 1.
        Level1AccountEntity.storeSync(new Level1AccountEntity(level1Id, level3.getLevel3SocialDNAAccountId()), token);
        await(RiakCommon.addLinkTo(level3.getLevel3SocialDNAAccountId(), Level3SocialDNAAccountEntity.class, Level1AccountEntity.class,
                level1Id, Constants.TAG_LINK_LEVEL1_ACCOUNT.asString(), token));

        System.out.println(view.getName() + " (Facebook " + state.getFacebookUserId() + "): " + state.getFriends().size() + " friends, "
                + state.getPosts().size() + " posts, Facebook score " + view.getNetworkAchievements().getContextByName("MAIN").getScore());
        for (NetworkFriendVO friend : view.getNetworkFriends()) {
            System.out.println("  network friend: " + friend.getData().getName());
        }
        for (SocialDNAFriendVO friend : view.getSocialDNAFriends()) {
            System.out.println("  Social DNA friend: " + friend.getData().getName() + " (" + friend.getData().getId() + ")");
        }
        System.out.println("  level-2 account " + level2.getLevel2FacebookAcountId() + ", level-3 account "
                + level3.getLevel3SocialDNAAccountId() + ", level-1 account " + level1Id);
        // Returns the copy read back from Riak rather than the object built here, so the caller
        // sees what was stored.
        return Level3SocialDNAAccountEntity.fetchByIdSync(level3.getLevel3SocialDNAAccountId(), token);
    }

    public static void main(String[] args) throws Exception {
        // These eight threads back the execution context Riak runs its futures on; they are shut
        // down only after Riak is torn down.
        ExecutorService threads = Executors.newFixedThreadPool(8);
        // "example" becomes the bucket-name prefix; RiakSetupTest shows a database named "setup"
        // giving buckets such as "setup-level1.account".
        Riak.initialize("example", ExecutionContexts.fromExecutorService(threads));
        // Each class gets its bucket and, where siblings are allowed, its conflict resolver;
        // RiakSetupTest shows that bucket lookup for a class that was never added throws
        // ServiceException.
        for (Class<?> entityClass : new Class<?>[] { Level1AccountEntity.class, Level2FacebookAccountEntity.class,
                Level2VkontakteAccountEntity.class, Level3SocialDNAAccountEntity.class, FacebookUserProfileStateEntity.class,
                FacebookUserProfileViewEntity.class, FacebookL2IdsHolderEntity.class, FacebookStateHistoryIdsHolderEntity.class,
                FacebookViewHistoryEntity.class, Level3SocialDNAIdsHolderEntity.class }) {
            Riak.addEntityClass(entityClass);
        }
        try {
            Level3SocialDNAAccountEntity anna = signIn("token-anna", "anna-phone");
            // Boris's account is not kept; his sign-in only adds a second user to the stored data
            // before Anna's account is inspected.
            signIn("token-boris", "boris-tablet");

            // Anna's token is rebuilt from her device id; this works because the level-1 id is a
            // fixed function of that id.
            Token token = new Token(AccountIdMapper.createLevel1AccountId("anna-phone"));
            String annaId = anna.getLevel3SocialDNAAccountId();
            System.out.println(anna.getName() + "'s Social DNA account " + annaId + ":");
            for (Level1AccountEntity level1 : Level3SocialDNAAccountEntity.linkWalkToAllConnectedLevel1AccountsSync(annaId, token)) {
                System.out.println("  linked level-1 account: " + level1.getAccountId());
            }
            // Linked accounts come back grouped by the prefix of their keys, so Facebook level-2
            // accounts, whose ids start with "FB", sit in a list under "FB".
            Map<String, Object> level2 = Level3SocialDNAAccountEntity.linkWalkToAllConnectedSocialLevel2AccountsSync(annaId, token);
            for (Object each : (List<?>) level2.get("FB")) {
                Level2FacebookAccountEntity account = (Level2FacebookAccountEntity) each;
                System.out.println("  linked level-2 Facebook account: " + account.getLevel2FacebookAcountId() + " (" + account.getName()
                        + ", enabled " + account.getEnabled() + ")");
            }
            System.out.println("  rank " + anna.getRank() + ", scores " + anna.getScores() + ", active networks "
                    + anna.getAllActiveSocialNetworks());
            for (NetworkFriendVO friend : anna.getFacebookFriendUserProfileSet()) {
                System.out.println("  Facebook friend: " + friend.getData().getName() + " (" + friend.getData().getStatus() + ")");
            }
            // The holder is created only to call its lookup; holder ids are ISO dates (see
            // AccountIdMapperTest), and the call gathers ids from the beginning date on.
            System.out.println("Level-2 Facebook accounts since " + Constants.BEGINNING_LOCAL_DATE.asString() + ": "
                    + new FacebookL2IdsHolderEntity(null, null).grabAllAccountIdsFromTheBeginningSync(token));
            System.out.println("Level-3 Social DNA accounts since " + Constants.BEGINNING_LOCAL_DATE.asString() + ": "
                    + new Level3SocialDNAIdsHolderEntity(null, null).grabAllLevel3SocialDNAAccountIdsFromTheBeginningSync(token));
        } finally {
            // Riak is torn down before its executor stops, so no Riak work is left waiting on
            // threads that are gone.
            Riak.tearDown();
            threads.shutdown();
        }
    }
}
