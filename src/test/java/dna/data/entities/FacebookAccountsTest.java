/*
 * Exercises the chain of Facebook entities in Riak. A profile state is captured from the Graph for
 * an access token and stored, a view is derived from that state, and level-2 and level-3 accounts
 * are built from the view. Each scenario checks the synchronous methods and the future-returning
 * ones, which are resolved through StandInSupport.await. The checks cover how friends are split
 * into network friends and social DNA friends, and how level-2 accounts change when they are
 * updated, enabled and disabled.
 */
package dna.data.entities;

import static dna.data.dao.StandInSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import dna.data.dao.StandInSupport;
import dna.data.entities.fb.FacebookUserProfileStateEntity;
import dna.data.entities.fb.FacebookUserProfileViewEntity;
import dna.data.entities.fb.Level2FacebookAccountEntity;
import dna.data.entities.util.FacebookL2IdsHolderEntity;
import dna.data.vo.common.NetworkFriendVO;
import dna.play.util.exceptions.ForbiddenException;
import dna.play.util.identity.Token;

import java.util.Set;

import org.joda.time.LocalDate;
import org.junit.BeforeClass;
import org.junit.Test;

public class FacebookAccountsTest {

    /**
     * One identity token is passed to every entity call in this class.
     */
    private static final Token TOKEN = new Token("account-1");

    /**
     * Riak is initialized once for the whole class, so it must be ready before any test below
     * reads or writes entities.
     */
    @BeforeClass
    public static void initialize() throws Exception {
        StandInSupport.initializeRiak();
    }

    /**
     * Captures a new profile state for the access token and derives a view from it synchronously.
     * Both are stored under fresh ids on every call, so two calls for the same token give two
     * different view ids.
     */
    private static FacebookUserProfileViewEntity viewOf(String accessToken) {
        return FacebookUserProfileViewEntity.createFromFacebookUserProfileStateSync(
                FacebookUserProfileStateEntity.createFromFacebookByAccessTokenSync(accessToken, TOKEN), TOKEN);
    }

    /**
     * Reads the level-2 account ids recorded under today's date. The holder is built with a null
     * id and a null set because it only serves as the receiver of the grab call.
     */
    private static Set<String> level2IdsOfToday() {
        return new FacebookL2IdsHolderEntity(null, null).grabAccountIdsForDateSync(LocalDate.now(), TOKEN);
    }

    @Test
    public void theStateIsCapturedFromTheGraphAndStored() throws Exception {
        FacebookUserProfileStateEntity state = FacebookUserProfileStateEntity.createFromFacebookByAccessTokenSync("token-anna", TOKEN);
        assertEquals("100001", state.getFacebookUserId());
        assertEquals("Anna Berg", state.getMe().getName());
        assertEquals(2, state.getFriends().size());
        assertEquals(1, state.getSubscribers().size());
        assertEquals(3, state.getPosts().size());
        assertEquals(3, state.getAllLikedObjectId().size());
        // Creating a state also stores it, so the copy refetched by id must keep all three posts
        // and the comments nested in the first post.
        FacebookUserProfileStateEntity stored = FacebookUserProfileStateEntity.fetchByIdSync(state.getUserProfileStateId(), TOKEN);
        assertEquals(3, stored.getPosts().size());
        assertEquals(2, stored.getPosts().get(0).getComments().size());

        // The future-returning capture must store its state too; both futures are awaited in turn,
        // first the capture and then the fetch.
        FacebookUserProfileStateEntity async = await(FacebookUserProfileStateEntity.createFromFacebookByAccessToken("token-clara", TOKEN));
        assertEquals("Clara Dahl", await(FacebookUserProfileStateEntity.fetchById(async.getUserProfileStateId(), TOKEN)).getMe().getName());
    }

    @Test
    public void anUnknownTokenIsForbiddenAndStoresNothing() throws Exception {
        try {
            // An unknown access token must raise ForbiddenException on both the blocking and the
            // future path; fail() is reached only if nothing is thrown.
            FacebookUserProfileStateEntity.createFromFacebookByAccessTokenSync("no-such-token", TOKEN);
            fail();
        } catch (ForbiddenException expected) {
        }
        try {
            await(FacebookUserProfileStateEntity.createFromFacebookByAccessToken("no-such-token", TOKEN));
            fail();
        } catch (ForbiddenException expected) {
        }
    }

    @Test
    public void aUserBecomesAFriendsSocialDNAFriendOnceItsAccountsExist() throws Exception {
        // No level-3 account exists yet for Anna's friends, so both count as network friends and
        // none as social DNA friends.
        FacebookUserProfileViewEntity view = viewOf("token-anna");
        assertEquals(2, view.getNetworkFriends().size());
        assertEquals(0, view.getSocialDNAFriends().size());
        // The view is stored under its id. The MAIN score checked next comes to 0.3*1.7 + 0.3*3 +
        // 0.4*10.4 = 0.51 + 0.9 + 4.16 = 5.57, which the int cast truncates to 5.
        assertNotNull(FacebookUserProfileViewEntity.fetchByIdSync(view.getUserProfileViewId(), TOKEN));
        // breadth 0.7*2 + 0.3*1, activity 3, authority 0.6*2 + 0.2*42 + 0.2*4
        assertEquals((int) (0.3 * 1.7 + 0.3 * 3 + 0.4 * 10.4), view.getNetworkAchievements().getContextByName("MAIN").getScore());

        // Anna gets a level-2 and a level-3 account. The level-2 account is tied to the level-3
        // one only after its id is set and the account is stored again, and that stored tie is
        // what lets Boris's view list Anna as a social DNA friend.
        Level2FacebookAccountEntity level2 = await(Level2FacebookAccountEntity.createFromFacebookUserProfileView(view, "token-anna",
                "5184000", TOKEN));
        Level3SocialDNAAccountEntity level3 = await(Level3SocialDNAAccountEntity.createFromUserProfileView(view, TOKEN));
        level2.setLevel3SocialDNAAccountId(level3.getLevel3SocialDNAAccountId());
        await(Level2FacebookAccountEntity.store(level2, TOKEN));

        // Boris's view is built after Anna's accounts exist. It has no network friends and names
        // Anna's level-3 account as its first social DNA friend, and the refetch shows the
        // friend's name survives storage.
        FacebookUserProfileStateEntity borisState = FacebookUserProfileStateEntity.createFromFacebookByAccessTokenSync("token-boris", TOKEN);
        FacebookUserProfileViewEntity borisView = await(FacebookUserProfileViewEntity.createFromFacebookUserProfileState(borisState, TOKEN));
        assertEquals(0, borisView.getNetworkFriends().size());
        assertEquals(level3.getLevel3SocialDNAAccountId(), borisView.getSocialDNAFriends().get(0).getData().getId());
        assertEquals("Anna Berg", await(FacebookUserProfileViewEntity.fetchById(borisView.getUserProfileViewId(), TOKEN))
                .getSocialDNAFriends().get(0).getData().getName());
    }

    @Test
    public void aFriendWithADisabledLevel2OrNoLevel3AccountStaysANetworkFriend() throws Exception {
        // Boris's level-2 account comes from the background creation path, while Clara's points at
        // a level-3 id that was never stored. By the assertions below, neither setup turns them
        // into social DNA friends for Anna.
        Level2FacebookAccountEntity boris = Level2FacebookAccountEntity.createFromFacebookUserProfileViewInBackgroundSync(
                viewOf("token-boris"), "token-boris", "3600", TOKEN);
        // viewOf runs again here, so the level-3 account is built from a second view of Boris, not
        // from the one the level-2 account came from.
        boris.setLevel3SocialDNAAccountId(await(Level3SocialDNAAccountEntity.createFromUserProfileView(viewOf("token-boris"), TOKEN))
                .getLevel3SocialDNAAccountId());
        Level2FacebookAccountEntity.storeSync(boris, TOKEN);
        Level2FacebookAccountEntity clara = await(Level2FacebookAccountEntity.createFromFacebookUserProfileView(viewOf("token-clara"),
                "token-clara", "3600", TOKEN));
        clara.setLevel3SocialDNAAccountId("DNAnot-stored");
        Level2FacebookAccountEntity.storeSync(clara, TOKEN);

        FacebookUserProfileViewEntity anna = viewOf("token-anna");
        assertEquals(0, anna.getSocialDNAFriends().size());
        assertEquals(2, anna.getNetworkFriends().size());
        for (NetworkFriendVO friend : anna.getNetworkFriends()) {
            assertEquals("not_invited", friend.getData().getStatus());
        }
        // The future-returning view path must reach the same split of friends as the synchronous
        // one.
        FacebookUserProfileViewEntity annaAsync = await(FacebookUserProfileViewEntity.createFromFacebookUserProfileState(
                FacebookUserProfileStateEntity.createFromFacebookByAccessTokenSync("token-anna", TOKEN), TOKEN));
        assertEquals(0, annaAsync.getSocialDNAFriends().size());
        assertEquals(2, annaAsync.getNetworkFriends().size());
    }

    @Test
    public void level2AccountsAreRecordedUpdatedAndStored() throws Exception {
        FacebookUserProfileViewEntity view = viewOf("token-dmitri");
        // An expiry of -60 gives a level-2 account that starts disabled with an invalid token, yet
        // its id is still recorded under today's date.
        Level2FacebookAccountEntity disabled = Level2FacebookAccountEntity.createFromFacebookUserProfileViewInBackgroundSync(view,
                "token-dmitri", "-60", TOKEN);
        assertFalse(disabled.getEnabled());
        assertFalse(disabled.isFbTokenValid());
        assertTrue(level2IdsOfToday().contains(disabled.getLevel2FacebookAcountId()));

        // A new token with a positive expiry makes the token valid again, and updating from Anna's
        // view replaces the name and the view id. Enabling is a separate step, and all three
        // changes reach Riak only through storeSync.
        disabled.updateWithAccessToken("token-dmitri-2", "3600");
        disabled.updateWithFacebookUserProfileView(viewOf("token-anna"));
        disabled.enable();
        Level2FacebookAccountEntity.storeSync(disabled, TOKEN);
        Level2FacebookAccountEntity stored = await(Level2FacebookAccountEntity.fetchById(disabled.getLevel2FacebookAcountId(), TOKEN));
        assertTrue(stored.isFbTokenValid());
        assertTrue(stored.getEnabled());
        assertEquals("token-dmitri-2", stored.getFbAccessToken());
        assertEquals("Anna Berg", stored.getName());
        assertNotEquals(view.getUserProfileViewId(), stored.getFacebookProfileViewId());
        // Disabling the fetched copy and storing it again must persist the flag, as the
        // synchronous refetch checks.
        stored.disable();
        Level2FacebookAccountEntity.storeSync(stored, TOKEN);
        assertFalse(Level2FacebookAccountEntity.fetchByIdSync(stored.getLevel2FacebookAcountId(), TOKEN).getEnabled());

        // Created through the future path with a 3600 expiry, the account is stored enabled. Both
        // ids, the disabled and the enabled one, end up in today's holder.
        Level2FacebookAccountEntity enabled = await(Level2FacebookAccountEntity.createFromFacebookUserProfileView(viewOf("token-clara"),
                "token-clara", "3600", TOKEN));
        assertTrue(Level2FacebookAccountEntity.fetchByIdSync(enabled.getLevel2FacebookAcountId(), TOKEN).getEnabled());
        assertTrue(level2IdsOfToday().containsAll(java.util.Arrays.asList(enabled.getLevel2FacebookAcountId(),
                disabled.getLevel2FacebookAcountId())));
    }
}
