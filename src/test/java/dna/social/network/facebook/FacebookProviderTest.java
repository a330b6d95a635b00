package dna.social.network.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import dna.data.vo.fb.FacebookPostVO;
import dna.data.vo.fb.FacebookUserProfileVO;
import dna.play.util.exceptions.ForbiddenException;
import dna.play.util.identity.Token;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.GraphApiStandIn;

public class FacebookProviderTest {

    private static final Token TOKEN = new Token("account-1");

    private static GraphApiStandIn graph;

    @BeforeClass
    public static void startGraph() throws Exception {
        graph = new GraphApiStandIn(0, "stubs/graph-users.json");
        System.setProperty(FacebookProvider.GRAPH_URL_PROPERTY, graph.getUrl());
    }

    @AfterClass
    public static void stopGraph() {
        graph.stop();
    }

    @Test
    public void readsTheUserOfTheToken() {
        FacebookUserProfileVO me = FacebookProvider.fetchUserProfileByAccessToken("token-anna", TOKEN);
        assertEquals("100001", me.getId());
        assertEquals("Anna Berg", me.getName());
        assertEquals("anna@example.org", me.getEmail());
        assertEquals("http://pictures.example.org/100001.jpg", me.getPictureUrl());

        List<FacebookUserProfileVO> friends = FacebookProvider.fetchUserFriendsByAccessToken("token-anna", TOKEN);
        assertEquals(2, friends.size());
        assertEquals("100002", friends.get(0).getId());
        assertEquals(1, friends.get(0).getFriendCount());
        assertEquals(null, friends.get(1).getEmail());
        assertEquals("100004", FacebookProvider.fetchUserSubscribersByAccessToken("token-anna", TOKEN).get(0).getId());

        List<FacebookPostVO> posts = FacebookProvider.fetchUserPostsFromOwnWallByAccessToken("token-anna", TOKEN);
        assertEquals(3, posts.size());
        assertEquals(12, posts.get(0).getLikes());
        assertEquals("100001", posts.get(0).getComments().get(1).getFromid());
        assertEquals(new HashSet<>(Arrays.asList("page-7", "page-9", "photo-31")),
                FacebookProvider.fetchUserAllUserLikesByAccessToken("token-anna", TOKEN));
    }

    @Test
    public void anUnknownTokenIsForbiddenForEveryRead() {
        int forbidden = 0;
        for (int call = 0; call < 5; call++) {
            try {
                switch (call) {
                case 0: FacebookProvider.fetchUserProfileByAccessToken("no-such-token", TOKEN); break;
                case 1: FacebookProvider.fetchUserFriendsByAccessToken("no-such-token", TOKEN); break;
                case 2: FacebookProvider.fetchUserSubscribersByAccessToken("no-such-token", TOKEN); break;
                case 3: FacebookProvider.fetchUserPostsFromOwnWallByAccessToken("no-such-token", TOKEN); break;
                default: FacebookProvider.fetchUserAllUserLikesByAccessToken("no-such-token", TOKEN);
                }
                fail("call " + call);
            } catch (ForbiddenException e) {
                forbidden++;
            }
        }
        assertEquals(5, forbidden);
    }
}
