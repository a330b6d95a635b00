/*
 * Pins the scoring formulas of SocialNetworkEngine.calculateFBSync and
 * DNAEngine.calculateSocialDNAAchievements with hand-built inputs, so any change to weights,
 * rounding or empty-input handling shows up as a different integer.
 */
package dna.data.engine;

import static org.junit.Assert.assertEquals;

import dna.data.entities.fb.FacebookUserProfileStateEntity;
import dna.data.vo.common.AchievementsVO;
import dna.data.vo.common.ContextVO;
import dna.data.vo.fb.FacebookPostCommentVO;
import dna.data.vo.fb.FacebookPostVO;
import dna.data.vo.fb.FacebookUserProfileVO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ScoresTest {

    /**
     * Only the count of users matters to the scores, so the other fields are left empty or zero.
     */
    private static List<FacebookUserProfileVO> users(int count) {
        List<FacebookUserProfileVO> users = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            users.add(new FacebookUserProfileVO("" + i, "user " + i, null, null, null, null, 0));
        }
        return users;
    }

    private static AchievementsVO main(String network, int score) {
        Map<String, ContextVO> contexts = new HashMap<>();
        contexts.put("MAIN", new ContextVO("MAIN", "defaultRank", score));
        return new AchievementsVO(network, contexts);
    }

    @Test
    public void facebookScoreWeighsBreadthActivityAndAuthority() {
        List<FacebookPostCommentVO> comments = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            // Ten comments come from other users and one from "me", the user whose state is built
            // below.
            comments.add(new FacebookPostCommentVO("c" + i, "friend" + i, 0, "nice", 7));
        }
        comments.add(new FacebookPostCommentVO("own", "me", 0, "thanks", 5));
        List<FacebookPostVO> posts = Arrays.asList(new FacebookPostVO("p1", "hello", 50, comments),
                new FacebookPostVO("p2", "again", 0, new ArrayList<FacebookPostCommentVO>()));
        // The state has 100 friends, 50 subscribers and the two posts.
        FacebookUserProfileStateEntity state = new FacebookUserProfileStateEntity("state", "me", "FBme", null, users(100),
                users(50), posts, null);

        // breadth 85, activity 2, authority 0.6*10 + 0.2*50 + 0.2*5 = 17
        AchievementsVO achievements = SocialNetworkEngine.calculateFBSync(state);
        assertEquals("FB", achievements.getSocialNetworkName());
        // 0.3 * 85 + 0.3 * 2 + 0.4 * 17 = 25.5 + 0.6 + 6.8 = 32.9, and the int cast truncates it
        // to 32.
        assertEquals((int) (0.3 * 85 + 0.3 * 2 + 0.4 * 17), achievements.getContextByName("MAIN").getScore());
    }

    @Test
    public void dnaScoreSumsNetworksAndPenalisesASingleOne() {
        AchievementsVO one = DNAEngine.calculateSocialDNAAchievements(Collections.singletonList(main("FB", 10)));
        assertEquals("DNA", one.getSocialNetworkName());
        // A lone network's MAIN score of 10 comes out as 2, so a single network is penalised; the
        // rank name is carried through.
        assertEquals(2, one.getContextByName("MAIN").getScore());
        assertEquals("defaultRank", one.getContextByName("MAIN").getRank());

        AchievementsVO withoutMain = new AchievementsVO("VK", new HashMap<String, ContextVO>());
        // 300 + 100 = 400; a network without a MAIN context adds nothing and does not throw.
        assertEquals(400, DNAEngine.calculateSocialDNAAchievements(Arrays.asList(main("FB", 300), main("VK", 100), withoutMain))
                .getContextByName("MAIN").getScore());
        // An empty list gives a MAIN score of 0 instead of failing.
        assertEquals(0, DNAEngine.calculateSocialDNAAchievements(new ArrayList<AchievementsVO>()).getContextByName("MAIN")
                .getScore());
    }
}
