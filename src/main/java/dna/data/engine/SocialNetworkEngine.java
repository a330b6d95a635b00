/*
 * Turns one Facebook profile state into an achievements object labelled "FB" that holds a single
 * MAIN context. Its score is a weighted mix of breadth (friends and subscribers), activity (post
 * count) and authority (reactions from others), truncated to an int.
 */
package dna.data.engine;

import dna.data.entities.fb.FacebookUserProfileStateEntity;
import dna.data.vo.common.AchievementsVO;
import dna.data.vo.common.ContextVO;
import dna.data.vo.fb.FacebookPostCommentVO;
import dna.data.vo.fb.FacebookPostVO;

import java.util.HashMap;
import java.util.Map;

public class SocialNetworkEngine {

    public static AchievementsVO calculateFBSync(FacebookUserProfileStateEntity userView) {

        double breadthScore = 0.7 * userView.getFriends().size() + 0.3 * userView.getSubscribers().size();
        double activityScore = userView.getPosts().size();

        int othersCommentOnUserPost = 0;
        int othersLikesOnUserPost = 0;
        int othersLikesOnUserComment = 0;

        for (FacebookPostVO eachPost : userView.getPosts()) {
            // Every like on a post counts toward the sum, without checking who gave it.
            othersLikesOnUserPost += eachPost.getLikes();

            for (FacebookPostCommentVO eachComment : eachPost.getComments()) {
                // Comments written by the profile owner add their likes to the owner's comment
                // likes; comments by anyone else count once each as comments from others.
                if (eachComment.getFromid().equals(userView.getFacebookUserId())) {
                    othersLikesOnUserComment += eachComment.getLikes();
                } else {
                    othersCommentOnUserPost++;
                }
            }
        }

        double authorityScore = 0.6 * othersCommentOnUserPost + 0.2 * othersLikesOnUserPost + 0.2 * othersLikesOnUserComment;
        
        // Example: 10 friends, 0 subscribers, 2 posts and an authority of 5 give a breadth of 7,
        // so 0.3*7 + 0.3*2 + 0.4*5 = 4.7, which is stored as 4.
        double dnaInfluence = 0.3 * breadthScore + 0.3 * activityScore + 0.4 * authorityScore;
        
        ContextVO mainContext = new ContextVO(ContextNames.MAIN.name(), "defaultRank", (int) dnaInfluence);
        
        Map<String, ContextVO> resultMap = new HashMap<>();
        
        resultMap.put(mainContext.getContextName(), mainContext);
        
        return new AchievementsVO("FB", resultMap);
    }
}
