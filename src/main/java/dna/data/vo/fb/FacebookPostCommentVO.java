/*
 * Holds one comment on a Facebook post: its id, author id, time, text and like count.
 * createFromJSON parses a raw JSON string into an instance and fails with ForbiddenException when
 * the payload carries an error, while Jackson can also build and write it through the annotated
 * constructor and fields.
 */
package dna.data.vo.fb;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import dna.play.util.exceptions.ForbiddenException;
import dna.play.util.identity.Token;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPostCommentVO {
    @JsonProperty
    private String id;

    @JsonProperty
    private String fromid;

    @JsonProperty
    private long time;

    @JsonProperty
    private String text;

    @JsonProperty
    private int likes;

    @JsonCreator
    public FacebookPostCommentVO(
        @JsonProperty("id") String id,
        @JsonProperty("fromid") String fromid,
        @JsonProperty("time") long time,
        @JsonProperty("text") String text,
        @JsonProperty("likes") int likes
    ) {
        this.id = id;
        this.fromid = fromid;
        this.time = time;
        this.text = text;
        this.likes = likes;
    }

    public String getId() {
        return id;
    }

    public String getFromid() {
        return fromid;
    }

    public long getTime() {
        return time;
    }

    public String getText() {
        return text;
    }

    public int getLikes() {
        return likes;
    }

    public static FacebookPostCommentVO createFromJSON(String jsonString, Token at) throws JSONException, ForbiddenException {
        JSONObject object = new JSONObject(jsonString);
        // An "error" key means Facebook rejected the request; the account id from the token is
        // attached to the exception and no field is read.
        if(object.has("error"))
            throw new ForbiddenException("Facebook communication failed." + object.getString("error"), at.getAccountId());

        // All five keys are required; org.json throws JSONException when one is missing or cannot
        // be converted to the requested type.
        String id = object.getString("id");
        String fromid = object.getString("fromid");
        long time = object.getLong("time");
        int likes = object.getInt("likes");
        String text = object.getString("text");

        // The constructor takes text before likes, unlike the order the values are read above.
        return new FacebookPostCommentVO(id, fromid, time, text, likes);
    }

    @Override
    public String toString() {
        return "FacebookPostCommentVO{" +
                "id='" + id + '\'' +
                ", fromid='" + fromid + '\'' +
                ", time=" + time +
                ", text='" + text + '\'' +
                ", likes=" + likes +
                '}';
    }

}
