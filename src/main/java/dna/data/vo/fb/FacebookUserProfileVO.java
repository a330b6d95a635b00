/*
 * Holds a Facebook user's profile: id, name, gender, locale, email, picture URL and friend count.
 * Two factories parse a raw JSON string from different Facebook response shapes:
 * createFromGraphJSON reads id, gender and a URL nested under picture.data, while
 * createFromFqlJSON reads uid, sex, pic and friend_count. Both throw ForbiddenException when the
 * payload has an "error" key, require id and name, and leave the optional text fields null when
 * they are absent or hold the text "null".
 */
package dna.data.vo.fb;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import dna.play.util.exceptions.ForbiddenException;
import dna.play.util.identity.Token;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUserProfileVO {
    @JsonProperty
    private String id;

    @JsonProperty
    private String name;

    @JsonProperty
    private String gender;

    @JsonProperty
    private String locale;

    @JsonProperty
    private String email;

    @JsonProperty
    private String pictureUrl;

    @JsonProperty
    private int friendCount;

    @JsonCreator
    public FacebookUserProfileVO(
        @JsonProperty("id") String id,
        @JsonProperty("name") String name,
        @JsonProperty("gender") String gender,
        @JsonProperty("locale") String locale,
        @JsonProperty("email") String email,
        @JsonProperty("pictureUrl") String pictureUrl,
        @JsonProperty("friendCount") int friendCount
    ) {
        this.id = id;
        this.name = name;
        this.gender = gender;
        this.locale = locale;
        this.email = email;
        this.pictureUrl = pictureUrl;
        this.friendCount = friendCount;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getGender() {
        return gender;
    }

    public String getLocale() {
        return locale;
    }

    public String getEmail() {
        return email;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public int getFriendCount() {
        return friendCount;
    }

    // for Graph object
    public static FacebookUserProfileVO createFromGraphJSON(String jsonString, Token at) throws JSONException, ForbiddenException {
        JSONObject object = new JSONObject(jsonString);
        // An error payload stops parsing before any field is read, carrying the token's account id
        // into the exception.
        if(object.has("error"))
            throw new ForbiddenException("Facebook communication failed." + object.getString("error"), at.getAccountId());

        String id = object.getString("id");
        String name = object.getString("name");

        String gender = null;
        // Optional fields: a missing key or a value whose text equals "null" in any letter case
        // leaves the field null rather than the literal word.
        if(object.has("gender") && !object.getString("gender").equalsIgnoreCase("null"))
            gender = object.getString("gender");

        String locale = null;
        if(object.has("locale") && !object.getString("locale").equalsIgnoreCase("null"))
            locale = object.getString("locale");

        String email = null;
        if(object.has("email") && !object.getString("email").equalsIgnoreCase("null"))
            email = object.getString("email");

        // the picture URL is nested under picture.data.url
        String pictureUrl = null;
        // Unlike the text fields, picture and its data object are required; a missing one makes
        // getJSONObject throw JSONException.
        JSONObject pictureJSONObject = object.getJSONObject("picture");
        JSONObject pictureDataJSONObject = pictureJSONObject.getJSONObject("data");
        if(pictureDataJSONObject.has("url") && !pictureDataJSONObject.getString("url").equalsIgnoreCase("null"))
            pictureUrl = pictureDataJSONObject.getString("url");

        // The Graph shape gives no friend count, so it is stored as 0.
        return new FacebookUserProfileVO(id, name, gender, locale, email, pictureUrl, 0);
    }

    // for FQL object
    public static FacebookUserProfileVO createFromFqlJSON(String jsonString, Token at) throws JSONException, ForbiddenException {
        JSONObject object = new JSONObject(jsonString);
        if(object.has("error"))
            throw new ForbiddenException("Facebook communication failed." + object.getString("error"), at.getAccountId());

        // FQL names the id uid and the gender sex; both map onto the same fields the Graph factory
        // fills.
        String id = object.getString("uid");
        String name = object.getString("name");

        String gender = null;
        if(object.has("sex") && !object.getString("sex").equalsIgnoreCase("null"))
            gender = object.getString("sex");

        String locale = null;
        if(object.has("locale") && !object.getString("locale").equalsIgnoreCase("null"))
            locale = object.getString("locale");

        String email = null;
        if(object.has("email") && !object.getString("email").equalsIgnoreCase("null"))
            email = object.getString("email");

        String pictureUrl = null;
        if(object.has("pic") && !object.getString("pic").equalsIgnoreCase("null"))
            pictureUrl = object.getString("pic");

        // Friend count has three outcomes: an absent key keeps 0, a "null" value gives -1, and any
        // other text is parsed, so "120" gives 120 and a non-numeric text throws
        // NumberFormatException.
        int friendCount = 0;
        if(object.has("friend_count")) {
            String friendCountString = object.getString("friend_count");
            if(friendCountString != null && !friendCountString.equalsIgnoreCase("null"))
                friendCount = Integer.parseInt(friendCountString);
            else
                friendCount = -1; // count not available
        }

        return new FacebookUserProfileVO(id, name, gender, locale, email, pictureUrl, friendCount);
    }

    @Override
    public String toString() {
        // friendCount is left out of the text.
        return "FacebookUserProfileVO{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", gender='" + gender + '\'' +
                ", locale='" + locale + '\'' +
                ", email='" + email + '\'' +
                ", pictureUrl='" + pictureUrl + '\'' +

                '}';
    }
}
