/*
 * Turns external identifiers into storage keys: the input is wrapped between two fixed strings,
 * hashed with SHA-256 and hex-encoded, then prefixed with a tag ("BA", "FB", "VK" or "DNA").
 * Profile state and view keys append the current timestamp to the level-2 key, so repeated calls
 * give different keys. Level-3 keys use the current timestamp as the second salt, so they cannot
 * be recomputed and must be kept once created. The holder ids are just the current date, or a
 * given date, in ISO year-month-day form.
 */
package dna.data;

import dna.play.util.exceptions.ServiceException;
import dna.play.util.identity.codec.Base16Coder;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;

public class AccountIdMapper {

    /**
     * Deterministic: the same device id always yields the same key, "BA" followed by the 64 hex
     * characters of the 32-byte digest.
     */
    public static String createLevel1AccountId(String deviceId) {
        String firstSalt = "Agah8698HJhjmm";
        String secondSalt = "KHtaga97JhjAg";
        return "BA".concat(createId(deviceId, firstSalt, secondSalt));
    }

    /**
     * Concatenates firstSalt, base and secondSalt, encodes that as UTF-8, hashes it with SHA-256
     * and Base16-encodes the digest. A null base is appended by StringBuilder as the text "null",
     * so it hashes to a fixed key instead of failing.
     */
    private static String createId(String base, String firstSalt, String secondSalt) {
        StringBuilder buffer = new StringBuilder();
        buffer.append(firstSalt);
        buffer.append(base);
        buffer.append(secondSalt);

        try {
            byte[] guid = buffer.toString().getBytes("UTF-8");

            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(guid);
            return Base16Coder.encodeBytes(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new ServiceException("Generating account id failed.", e, null);
        } catch (UnsupportedEncodingException e) {
            throw new ServiceException("Generating account id failed.", e, null);
        }
    }

    /**
     * The appended DateTime.toString is an ISO timestamp to the millisecond with zone offset, so
     * two calls in the same millisecond for one id produce the same key.
     */
    public static String createFacebookUserProfileStateId(String facebookId) {
        // we do build the bucketkey as follows
        // level2FacebookAccountBucketKey + date.now()

        return createLevel2FacebookAccountId(facebookId).concat(DateTime.now().toString());
    }

    /**
     * Builds exactly the same form of key as createFacebookUserProfileStateId.
     */
    public static String createFacebookUserProfileViewId(String facebookId) {
        // we do build the bucketkey as follows
        // level2FacebookAccountBucketKey + date.now()

        return createLevel2FacebookAccountId(facebookId).concat(DateTime.now().toString());
    }

    /**
     * Uses the same salts as the Vkontakte variant, so for equal input ids only the "FB"/"VK"
     * prefix tells the keys apart.
     */
    public static String createLevel2FacebookAccountId(String facebookId) {
        String firstSalt = "Agah8698HJfTmm";
        String secondSalt = "KHtnet97JhjAg";
        return "FB".concat(createId(facebookId, firstSalt, secondSalt));
    }

    public static String createFacebookL2IdsHolderId() {
        return LocalDate.now().toString();
    }

    /**
     * A null date falls back to today, so the result is never null.
     */
    public static String createFacebookL2IdsHolderIdFromDate(LocalDate localDate) {
        return localDate != null ? localDate.toString() : LocalDate.now().toString();
    }

    public static String createFacebookStateHistoryIdsHolderId() {
        return LocalDate.now().toString();
    }

    public static String createFacebookStateHistoryIdsHolderIdFromDate(LocalDate localDate) {
        return localDate != null ? localDate.toString() : LocalDate.now().toString();
    }

    public static String createFacebookViewHistoryIdsHolderId() {
        return LocalDate.now().toString();
    }

    public static String createFacebookViewHistoryIdsHolderIdFromDate(LocalDate localDate) {
        return localDate != null ? localDate.toString() : LocalDate.now().toString();
    }

    public static String createVkontakteUserProfileStateId(String vkontakteId) {
        // we do build the bucketkey as follows
        // level2VkontakteAccountBucketKey + date.now()

        return createLevel2VkontakteAccountId(vkontakteId).concat(DateTime.now().toString());
    }

    public static String createVkontakteUserProfileViewId(String vkontakteId) {
        // we do build the bucketkey as follows
        // level2VkontakteAccountBucketKey + date.now()

        return createLevel2VkontakteAccountId(vkontakteId).concat(DateTime.now().toString());
    }

    public static String createLevel2VkontakteAccountId(String vkontakteId) {
        String firstSalt = "Agah8698HJfTmm";
        String secondSalt = "KHtnet97JhjAg";
        return "VK".concat(createId(vkontakteId, firstSalt, secondSalt));
    }

    /**
     * The input is normally a level-2 key; because the second salt is the current time, two calls
     * with the same input give different keys.
     */
    public static String createLevel3SocialDNAAccountId(String firstLevel2accountId) {
        String firstSalt = "Agahm658HJhjmm";
        String secondSalt = DateTime.now().toString();
        return "DNA".concat(createId(firstLevel2accountId, firstSalt, secondSalt));
    }

    public static String createLevel3SocialDNAIdsHolderId() {
        return LocalDate.now().toString();
    }

    /**
     * Requires a non-null date; unlike the other FromDate methods there is no fallback to today.
     */
    public static String createLevel3SocialDNAIdsHolderIdFromDate(LocalDate localDate) {
        return localDate.toString();
    }
}
