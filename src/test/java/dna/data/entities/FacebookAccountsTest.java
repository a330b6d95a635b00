package dna.data.entities;

import static dna.data.dao.StandInSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import dna.data.dao.StandInSupport;
import dna.data.entities.fb.FacebookUserProfileStateEntity;
import dna.data.entities.fb.FacebookUserProfileViewEntity;
import dna.data.entities.fb.Level2FacebookAccountEntity;
import dna.play.util.identity.Token;

import org.junit.BeforeClass;
import org.junit.Test;

public class FacebookAccountsTest {

    private static final Token TOKEN = new Token("account-1");

    @BeforeClass
    public static void initialize() throws Exception {
        StandInSupport.initializeRiak();
    }

    @Test
    public void aUserOfTheGraphBecomesALevel3AccountAndAFriendsSocialDNAFriend() throws Exception {
        FacebookUserProfileStateEntity state = FacebookUserProfileStateEntity.createFromFacebookByAccessTokenSync("token-anna", TOKEN);
        assertEquals(2, state.getFriends().size());
        assertNotNull(FacebookUserProfileStateEntity.fetchByIdSync(state.getUserProfileStateId(), TOKEN));

        FacebookUserProfileViewEntity view = FacebookUserProfileViewEntity.createFromFacebookUserProfileStateSync(state, TOKEN);
        assertEquals(2, view.getNetworkFriends().size());

        Level2FacebookAccountEntity level2 = await(Level2FacebookAccountEntity.createFromFacebookUserProfileView(view, "token-anna",
                "5184000", TOKEN));
        assertTrue(level2.getEnabled());
        Level3SocialDNAAccountEntity level3 = await(Level3SocialDNAAccountEntity.createFromUserProfileView(view, TOKEN));
        level2.setLevel3SocialDNAAccountId(level3.getLevel3SocialDNAAccountId());
        Level2FacebookAccountEntity.storeSync(level2, TOKEN);

        FacebookUserProfileStateEntity borisState = await(FacebookUserProfileStateEntity.createFromFacebookByAccessToken("token-boris",
                TOKEN));
        FacebookUserProfileViewEntity borisView = await(FacebookUserProfileViewEntity.createFromFacebookUserProfileState(borisState, TOKEN));
        assertEquals(1, borisView.getSocialDNAFriends().size());
        assertEquals(level3.getLevel3SocialDNAAccountId(), borisView.getSocialDNAFriends().get(0).getData().getId());
        assertFalse(Level3SocialDNAAccountEntity.fetchByIdSync(level3.getLevel3SocialDNAAccountId(), TOKEN).getRiakLinks().isEmpty());
    }
}
