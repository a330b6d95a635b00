/*
 * Holds a Facebook post with its id, message, like count and list of comments. createFromJSON
 * parses a raw post JSON string, reads the like count from a nested object and turns each entry of
 * comments.comment_list into a FacebookPostCommentVO by calling that class's createFromJSON with
 * the same token, so an error in any single comment aborts parsing of the whole post.
 */
package dna.data.vo.fb;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import dna.play.util.exceptions.ForbiddenException;
import dna.play.util.identity.Token;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPostVO {
    @JsonProperty
    private String post_id;

    @JsonProperty
    private String message;

    @JsonProperty
    private int likes;

    @JsonProperty
    private List<FacebookPostCommentVO> comments;

    @JsonCreator
    public FacebookPostVO(
        @JsonProperty("post_id") String post_id,
        @JsonProperty("message") String message,
        @JsonProperty("likes") int likes,
        @JsonProperty("comments") List<FacebookPostCommentVO> comments
    ) {
        this.post_id = post_id;
        this.message = message;
        this.likes = likes;
        this.comments = comments;
    }

    public String getPost_id() {
        return post_id;
    }

    public String getMessage() {
        return message;
    }

    public int getLikes() {
        return likes;
    }

    public List<FacebookPostCommentVO> getComments() {
        // Returns a fresh copy on each call, so callers can add or remove items without changing
        // this post's list; the comment objects themselves are shared.
        return new ArrayList<FacebookPostCommentVO>(comments);
    }

    public static FacebookPostVO createFromJSON(String jsonString, Token at) throws JSONException, ForbiddenException {
        JSONObject object = new JSONObject(jsonString);
        if(object.has("error"))
            throw new ForbiddenException("Facebook communication failed." + object.getString("error"), at.getAccountId());

        String post_id = object.getString("post_id");
        String message = object.getString("message");

        // The likes key must exist, since get throws otherwise; only an object value, detected by
        // its text starting with "{", supplies a count. Example: {"count":5} gives 5, while a
        // plain 3 leaves likes at 0.
        String likesAsString = object.get("likes").toString();
        int likes = 0;
        if(likesAsString.startsWith("{")) {
            JSONObject likesJsonObject = object.getJSONObject("likes");
            likes = likesJsonObject.getInt("count");
        }

        // Both comments and its comment_list array are required; a missing one makes org.json
        // throw JSONException.
        JSONObject commentsJsonObject = object.getJSONObject("comments");
        JSONArray commentListJsonObject = commentsJsonObject.getJSONArray("comment_list");

        List<FacebookPostCommentVO> comments = new ArrayList<FacebookPostCommentVO>();
        for(int i = 0; i < commentListJsonObject.length(); i++) {
            JSONObject eachJsonObject = commentListJsonObject.getJSONObject(i);
            // Each element is turned back into text so the comment factory can parse it and repeat
            // its own error check.
            FacebookPostCommentVO facebookPostCommentVO = FacebookPostCommentVO.createFromJSON(eachJsonObject.toString(), at);
            comments.add(facebookPostCommentVO);
        }

        return new FacebookPostVO(post_id, message, likes, comments);
    }

    @Override
    public String toString() {
        return "FacebookPostVO{" +
                "post_id='" + post_id + '\'' +
                ", message='" + message + '\'' +
                ", likes=" + likes +
                ", comments=" + comments +
                '}';
    }
}
