/*
 * Gives each named constant a fixed string: HTTP request parameter names, tag-link keys, and a
 * starting local date in year-month-day form. asString returns the string passed to the constant's
 * constructor.
 */
package dna.play.util;

public enum Constants {
    HTTP_PARAM_ACCESS_TOKEN("accessToken"),

    HTTP_PARAM_FB_ACCESS_TOKE("fbAccessToken"),

    HTTP_PARAM_SEC_UNTIL_FB_TOKEN_EXPIRE("numberOfSecondsUntilTokenExpire"),

    HTTP_PARAM_DEVICE_ID("deviceId"),
    HTTP_PARAM_DEVICE_TYPE("deviceType"),
    HTTP_PARAM_CLIENT_VERSION("clientVersion"),
    HTTP_PARAM_OS("os"),
    HTTP_PARAM_OS_VERSION("osVersion"),

    HTTP_PARAM_EVENT_CODE("eventCode"),
    HTTP_PARAM_USER_ID("userId"),

    HTTP_PARAM_NETWORK("network"),

    TAG_LINK_LEVEL1_ACCOUNT("level1.account"),
    TAG_LINK_SOCIAL_ACCOUNT("social.account"),

    TAG_LINK_DNA_ACCOUNT("social.dna.account"),

    BEGINNING_LOCAL_DATE("2013-03-20");

    /**
     * Set once by the constructor and never reassigned.
     */
    private String stringValue;

    Constants(String stringValue) {
        this.stringValue = stringValue;
    }

    public String asString() {
        return stringValue;
    }
}
