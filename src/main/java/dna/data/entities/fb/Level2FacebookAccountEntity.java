/*
 * Models one Facebook-linked account stored under its own key in the Riak bucket named below and
 * serialized with Jackson. Instances are built from a Facebook profile view, an access token and a
 * seconds-until-expiry string. The update, enable and disable methods change them in memory, and
 * the changes are written only when store or storeSync is called. The two create factories build
 * the entity, store it and then register its key with FacebookL2IdsHolderEntity. One runs as a
 * chain of Akka futures on the Riak execution context and the other blocks. Both time the work
 * with a JMonitor that is stopped on success and on failure.
 */
package dna.data.entities.fb;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;
import akka.dispatch.OnComplete;

import com.basho.riak.client.convert.RiakIndex;
import com.basho.riak.client.convert.RiakKey;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import dna.data.AccountIdMapper;
import dna.data.dao.Riak;
import dna.data.dao.RiakCommon;
import dna.data.dao.RiakEntity;
import dna.data.entities.util.FacebookL2IdsHolderEntity;
import dna.play.util.identity.Token;
import dna.play.util.jmonitor.JMonitor;
import dna.play.util.jmonitor.JMonitorFactory;

import org.joda.time.DateTime;

import scala.concurrent.Future;

@RiakEntity(bucketName = Level2FacebookAccountEntity.BUCKET_NAME)
public class Level2FacebookAccountEntity {

    public final static String BUCKET_NAME = "level2facebook.account";
    /**
     * Returned by getSocialNetworkName; the LinkedIn and Twitter entity classes hold matching
     * constants.
     */
    public static final String SOCIAL_NETWORK_NAME = "FB";

    /**
     * Riak key of the entity; it is final, so it is fixed at construction and none of the update
     * methods can move a record to another key.
     */
    @JsonProperty
    @RiakKey
    private final String level2FacebookAcountId;

    /**
     * Stays null after the profile-view constructor; only the setter or JSON input fills it.
     */
    @JsonProperty
    private String level3SocialDNAAccountId;


    @JsonProperty
    private String facebookProfileViewId;


    @JsonProperty
    private String name;
    @JsonProperty
    private String gender;
    @JsonProperty
    private String locale;
    @JsonProperty
    private String pictureUrl;
    @JsonProperty
    private String email;

    // boolean flag kept as a String
    @JsonProperty
    @RiakIndex(name = "enabled")
    private String enabled;


    /**
     * Paired with timeWhenTokenWillBeExpiredMillis; updateWithAccessToken replaces both together.
     */
    @JsonProperty
    private String fbAccessToken;

    /**
     * Absolute epoch milliseconds rather than a duration; isFbTokenValid compares the current time
     * against it.
     */
    @JsonProperty
    private long timeWhenTokenWillBeExpiredMillis;

    @JsonProperty
    private long registrationTimeMillis;

    /**
     * Apart from construction, only updateWithFacebookUserProfileView refreshes this value.
     */
    @JsonProperty
    private long lastUpdatedTimeMillis;

    // boolean flag kept as a String
    @JsonProperty
    @RiakIndex(name = "invitationFromBackGroundWasSended")
    private String invitationFromBackGroundWasSended;

    //*+++++++++++++++++++++ CONSTRUCTORS +++++++++++++++++++

    @Deprecated
    @JsonCreator
    public Level2FacebookAccountEntity(@JsonProperty("level2FacebookAcountId") String level2FacebookAcountId,
                                       @JsonProperty("level3SocialDNAAccountId") String level3SocialDNAAccountId,

                                       @JsonProperty("facebookProfileViewId") String facebookProfileViewId,
                                       @JsonProperty("name") String name,
                                       @JsonProperty("gender") String gender,
                                       @JsonProperty("locale") String locale,
                                       @JsonProperty("pictureUrl") String pictureUrl,
                                       @JsonProperty("email") String email,
                                       @JsonProperty("enabled") String enabled,
                                       @JsonProperty("fbAccessToken") String fbAccessToken,
                                       @JsonProperty("timeWhenTokenWillBeExpiredMillis") long timeWhenTokenWillBeExpiredMillis,
                                       @JsonProperty("registrationTimeMillis") long registrationTimeMillis,
                                       @JsonProperty("lastUpdatedTimeMillis") long lastUpdatedTimeMillis) {
        // Copies each argument as given with no checks, so records read through Jackson keep their
        // stored timestamps instead of being restamped with the current time.
        this.level2FacebookAcountId = level2FacebookAcountId;
        this.level3SocialDNAAccountId = level3SocialDNAAccountId;


        this.facebookProfileViewId = facebookProfileViewId;
        this.name = name;
        this.gender = gender;
        this.locale = locale;
        this.pictureUrl = pictureUrl;
        this.email = email;
        this.enabled = enabled;

        this.fbAccessToken = fbAccessToken;

        this.timeWhenTokenWillBeExpiredMillis = timeWhenTokenWillBeExpiredMillis;
        this.registrationTimeMillis = registrationTimeMillis;
        this.lastUpdatedTimeMillis = lastUpdatedTimeMillis;

        this.invitationFromBackGroundWasSended = Boolean.FALSE.toString();
    }

    /**
     * numberOfSecondUntilTokenExpire must be a decimal integer string; Integer.valueOf throws
     * NumberFormatException for anything else, null included, and then no entity is built.
     */
    public Level2FacebookAccountEntity(FacebookUserProfileViewEntity facebookUserView, String facebookAccessToken, String numberOfSecondUntilTokenExpire) {
        //first of all, adding link to the level2 account
        this.level2FacebookAcountId = AccountIdMapper.createLevel2FacebookAccountId(facebookUserView.getFacebookUserId());
        //level3SocialDNAAccountId is not set here

        this.facebookProfileViewId = facebookUserView.getUserProfileViewId();
        this.name = facebookUserView.getName();
        this.gender = facebookUserView.getGender();
        this.locale = facebookUserView.getLocale();
        this.pictureUrl = facebookUserView.getPictureUrl();
        this.email = facebookUserView.getEmail();
        this.enabled = Boolean.FALSE.toString(); // by default it not enabled

        this.fbAccessToken = facebookAccessToken;
        // Turns the relative lifetime into an absolute instant: with "3600" the expiry becomes the
        // current time plus one hour, in epoch milliseconds.
        this.timeWhenTokenWillBeExpiredMillis = DateTime.now().plusSeconds(Integer.valueOf(numberOfSecondUntilTokenExpire)).getMillis();
        // Registration and last-update times come from separate now() calls, so they can differ by
        // a millisecond or so.
        this.registrationTimeMillis = DateTime.now().getMillis();
        this.lastUpdatedTimeMillis = DateTime.now().getMillis();

        this.invitationFromBackGroundWasSended = Boolean.FALSE.toString();

    }

    //*+++++++++++++++++++++ UPDATE +++++++++++++++++++++++++
    public void updateWithFacebookUserProfileView(FacebookUserProfileViewEntity facebookUserView) {
        // Overwrites the profile fields with the view's values, nulls included, and leaves the
        // key, token, flags and registration time alone; nothing is persisted until store or
        // storeSync runs.
        this.facebookProfileViewId = facebookUserView.getUserProfileViewId();
        this.name = facebookUserView.getName();
        this.gender = facebookUserView.getGender();
        this.locale = facebookUserView.getLocale();
        this.pictureUrl = facebookUserView.getPictureUrl();
        this.email = facebookUserView.getEmail();
        // Restamps the update time so it reflects this profile refresh.
        this.lastUpdatedTimeMillis = DateTime.now().getMillis();
    }

    public void updateWithAccessToken(String facebookAccessToken, String numberOfSecondUntilTokenExpire) {
        // Replaces the token and recomputes its expiry from now, the same way the profile-view
        // constructor does; lastUpdatedTimeMillis is left unchanged here.
        this.fbAccessToken = facebookAccessToken;
        this.timeWhenTokenWillBeExpiredMillis = DateTime.now().plusSeconds(Integer.valueOf(numberOfSecondUntilTokenExpire)).getMillis();
    }

    //*+++++++++++++++++++++ GETTER/SETTER +++++++++++++++++++++++++
    public String getLevel2FacebookAcountId() {
        return level2FacebookAcountId;
    }

    public String getLevel3SocialDNAAccountId() {
        return level3SocialDNAAccountId;
    }

    /**
     * Apart from JSON input, this is the only way to fill level3SocialDNAAccountId; the value is
     * saved on the next store.
     */
    public void setLevel3SocialDNAAccountId(String level3SocialDNAAccountId) {
        this.level3SocialDNAAccountId = level3SocialDNAAccountId;
    }


    public String getFacebookProfileViewId() {
        return facebookProfileViewId;
    }

    public long getLastUpdatedTimeMillis() {
        return lastUpdatedTimeMillis;
    }

    public long getRegistrationTimeMillis() {
        return registrationTimeMillis;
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

    public String getPictureUrl() {
        return pictureUrl;
    }

    public String getEmail() {
        return email;
    }

    public String getFbAccessToken() {
        return fbAccessToken;
    }


    /**
     * True only while the current time is strictly before the stored expiry, so at the exact
     * expiry millisecond it already reports false; JsonIgnore keeps this computed value out of the
     * stored JSON.
     */
    @JsonIgnore
    public boolean isFbTokenValid() {
        return DateTime.now().isBefore(this.timeWhenTokenWillBeExpiredMillis);
    }

    /**
     * JsonIgnore keeps the constant network name out of the stored record.
     */
    @JsonIgnore
    public String getSocialNetworkName() {
        return SOCIAL_NETWORK_NAME;
    }


    public boolean getEnabled() {
        // Boolean.valueOf ignores case and treats null or any text other than "true" as false, so
        // a record without the field reads as disabled.
        return Boolean.valueOf(this.enabled);
    }

    /**
     * Stores the text "true", which is also the value the enabled secondary index receives on the
     * next store.
     */
    public void enable() {
        this.enabled = Boolean.TRUE.toString();
    }

    public void disable() {
        this.enabled = Boolean.FALSE.toString();
    }

    public void informedByBackgroundThatEmailWasSend() {
        // Sets the background-invitation flag to "true"; no method here sets it back, and the
        // change persists only on the next store.
        invitationFromBackGroundWasSended = Boolean.TRUE.toString();
    }

    // *++++++++++++++++++++++ ENTITY OPERATIONS ++++++++++++++++++++++++

    //*++++++++++++++++++++++ CREATE ++++++++++++++++
    public static Future<Level2FacebookAccountEntity> createFromFacebookUserProfileView(final FacebookUserProfileViewEntity userView,
                                                                                        String fbAccessToken,
                                                                                        String numberOfSecondUntilTokenExpire,
                                                                                        final Token token) {
        // The monitor is stopped in the final andThen, so it measures the whole chain including
        // the holder update.
        final JMonitor monitor = JMonitorFactory.start("DB: Level2FacebookAccountEntity.createFromFacebookUserProfileView");

        final Level2FacebookAccountEntity level2FacebookAccountEntity = new Level2FacebookAccountEntity(userView, fbAccessToken,numberOfSecondUntilTokenExpire);
        // The constructor leaves the account disabled; accounts created through this path are
        // enabled before their first store.
        level2FacebookAccountEntity.enable();

        // The record is stored first and the Void result of store is replaced by the entity so the
        // next step can read its key; if the store fails, the later flatMaps are skipped and the
        // returned future fails with that error.
        return store(level2FacebookAccountEntity, token)
                .flatMap(new Mapper<Void, Future<Level2FacebookAccountEntity>>() {
                    public Future<Level2FacebookAccountEntity> apply(Void parameter) {
                        return Futures.successful(level2FacebookAccountEntity);
                    }
                }, Riak.getExecutionContext())

                        // adding Level2FacebookAccount element to FacebookL2IdsHolderEntity
                .flatMap(new Mapper<Level2FacebookAccountEntity, Future<Level2FacebookAccountEntity>>() {
                    public Future<Level2FacebookAccountEntity> apply(final Level2FacebookAccountEntity createdLevel2FacebookAccount) {
                        // Registers the new key with the ids holder and, once that write
                        // completes, yields the same entity; a failure here fails the returned
                        // future even though the account record is already stored.
                        return FacebookL2IdsHolderEntity.informAboutNewAccount(createdLevel2FacebookAccount.getLevel2FacebookAcountId(), token)
                                .flatMap(new Mapper<Void, Future<Level2FacebookAccountEntity>>() {
                                    public Future<Level2FacebookAccountEntity> apply(Void parameter) {
                                        return Futures.successful(createdLevel2FacebookAccount);
                                    }
                                }, Riak.getExecutionContext());

                    }
                }, Riak.getExecutionContext())

                .andThen(new OnComplete<Level2FacebookAccountEntity>() {
                    // andThen runs on success and on failure and does not change the result, so
                    // the monitor is stopped either way.
                    public void onComplete(Throwable throwable, Level2FacebookAccountEntity level2FacebookAccountEntity) throws Throwable {
                        monitor.stop();
                    }
                }, Riak.getExecutionContext());

    }

    public static Level2FacebookAccountEntity createFromFacebookUserProfileViewInBackgroundSync(final FacebookUserProfileViewEntity userView,
                                                                                                String fbAccessToken,
                                                                                                String numberOfSecondUntilTokenExpire,
                                                                                                final Token token) {
        final JMonitor monitor = JMonitorFactory.start("DB: Level2FacebookAccountEntity.createFromFacebookUserProfileViewInBackgroundSync");
        try {
            final Level2FacebookAccountEntity level2FacebookAccountEntity = new Level2FacebookAccountEntity(userView, fbAccessToken, numberOfSecondUntilTokenExpire);
            level2FacebookAccountEntity.disable(); // accounts created in background start disabled

            // Same order as the async factory: the record is written before its key is registered,
            // and an exception from storeSync skips the registration and reaches the caller.
            storeSync(level2FacebookAccountEntity, token);
            FacebookL2IdsHolderEntity.informAboutNewAccountSync(level2FacebookAccountEntity.getLevel2FacebookAcountId(), token);

            return level2FacebookAccountEntity;
        } finally {
            monitor.stop();
        }
    }


    //*++++++++++++++++++++++ READ ++++++++++++++++++++++++++++++++++
    public static Future<Level2FacebookAccountEntity> fetchById(String level2FacebookAcountId, Token token) {
        return RiakCommon.fetchEntityById(level2FacebookAcountId, Level2FacebookAccountEntity.class, token);
    }

    public static Level2FacebookAccountEntity fetchByIdSync(String level2FacebookAcountId, Token token) {
        return RiakCommon.fetchEntityByIdSync(level2FacebookAcountId, Level2FacebookAccountEntity.class, token);
    }

    //*++++++++++++++++++++++++++ UPDATE ++++++++++++++++++++++++
    public static Future<Void> store(Level2FacebookAccountEntity level2FacebookAccountEntity, Token token) {
        // Writes the whole entity under its key; in-memory changes from the update, enable and
        // disable methods are saved only through this method or storeSync.
        return RiakCommon.storeEntity(level2FacebookAccountEntity, token);
    }

    public static void storeSync(Level2FacebookAccountEntity level2FacebookAccountEntity, Token token) {
        RiakCommon.storeEntitySync(level2FacebookAccountEntity, token);
    }

}
