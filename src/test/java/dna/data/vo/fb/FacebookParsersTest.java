/*
 * Parses Facebook answers given as JSON strings into value objects: Graph and FQL user profiles,
 * posts and post comments. Each parser turns an answer that carries an error field into a
 * ForbiddenException. A post parses its nested comments, so an error in any one comment fails the
 * whole post.
 */
package dna.data.vo.fb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import dna.play.util.exceptions.ForbiddenException;
import dna.play.util.identity.Token;

import org.json.JSONException;
import org.junit.Test;

public class FacebookParsersTest {

    private static final Token TOKEN = new Token("account-1");

    @Test
    public void graphProfileReadsNestedPictureAndLeavesNullTextOut() throws JSONException {
        // The gender given as the text NULL becomes null, and the missing email stays null. The
        // picture URL is read from picture.data.url, and a Graph profile without a friend count
        // gets 0.
        FacebookUserProfileVO profile = FacebookUserProfileVO.createFromGraphJSON("{\"id\":\"7\",\"name\":\"Anna\",\"gender\":\"NULL\","
                + "\"locale\":\"en_US\",\"picture\":{\"data\":{\"url\":\"http://p/7.jpg\"}}}", TOKEN);
        assertEquals("7", profile.getId());
        assertNull(profile.getGender());
        assertNull(profile.getEmail());
        assertEquals("en_US", profile.getLocale());
        assertEquals("http://p/7.jpg", profile.getPictureUrl());
        assertEquals(0, profile.getFriendCount());
    }

    @Test
    public void fqlProfileFriendCountIsAbsentNullOrANumber() throws JSONException {
        // FQL field names differ from the Graph ones: uid, a number here, becomes the string id,
        // sex becomes gender and pic becomes the picture URL. A JSON null email is read as null.
        FacebookUserProfileVO counted = FacebookUserProfileVO.createFromFqlJSON("{\"uid\":8,\"name\":\"Boris\",\"sex\":\"male\","
                + "\"email\":null,\"pic\":\"http://p/8.jpg\",\"friend_count\":42}", TOKEN);
        assertEquals("8", counted.getId());
        assertEquals("male", counted.getGender());
        assertNull(counted.getEmail());
        assertEquals("http://p/8.jpg", counted.getPictureUrl());
        assertEquals(42, counted.getFriendCount());
        // friend_count has three cases: a number is kept, an explicit null becomes -1, and an
        // absent field becomes 0.
        assertEquals(-1, FacebookUserProfileVO.createFromFqlJSON("{\"uid\":8,\"name\":\"B\",\"friend_count\":null}", TOKEN)
                .getFriendCount());
        assertEquals(0, FacebookUserProfileVO.createFromFqlJSON("{\"uid\":8,\"name\":\"B\"}", TOKEN).getFriendCount());
    }

    @Test
    public void postReadsLikeCountAndEveryComment() throws JSONException {
        // Likes are read from likes.count. Every entry of comments.comment_list becomes a comment,
        // and its numeric fromid is turned into a string.
        FacebookPostVO post = FacebookPostVO.createFromJSON("{\"post_id\":\"7_1\",\"message\":\"hi\",\"likes\":{\"count\":3},"
                + "\"comments\":{\"comment_list\":[{\"id\":\"c1\",\"fromid\":9,\"time\":100,\"text\":\"yo\",\"likes\":2}]}}", TOKEN);
        assertEquals(3, post.getLikes());
        assertEquals(1, post.getComments().size());
        FacebookPostCommentVO comment = post.getComments().get(0);
        assertEquals("9", comment.getFromid());
        assertEquals(100, comment.getTime());
        assertEquals(2, comment.getLikes());

        // When likes is a bare number instead of an object with a count, the like count falls back
        // to 0.
        FacebookPostVO plainLikes = FacebookPostVO.createFromJSON("{\"post_id\":\"7_2\",\"message\":\"m\",\"likes\":5,"
                + "\"comments\":{\"comment_list\":[]}}", TOKEN);
        assertEquals(0, plainLikes.getLikes());
    }

    @Test
    public void anErrorAnswerIsForbiddenInEveryParser() throws JSONException {
        // The exception message joins a fixed prefix ending in a period to the error text, with no
        // space between them.
        String error = "{\"error\":\"Invalid OAuth access token.\"}";
        try {
            FacebookUserProfileVO.createFromGraphJSON(error, TOKEN);
            fail();
        } catch (ForbiddenException e) {
            assertEquals("Facebook communication failed.Invalid OAuth access token.", e.getMessage());
        }
        try {
            FacebookUserProfileVO.createFromFqlJSON(error, TOKEN);
            fail();
        } catch (ForbiddenException expected) {
        }
        try {
            FacebookPostCommentVO.createFromJSON(error, TOKEN);
            fail();
        } catch (ForbiddenException expected) {
        }
        try {
            // an error inside one comment fails the whole post
            FacebookPostVO.createFromJSON("{\"post_id\":\"1\",\"message\":\"m\",\"likes\":0,\"comments\":{\"comment_list\":[" + error
                    + "]}}", TOKEN);
            fail();
        } catch (ForbiddenException expected) {
        }
    }
}
