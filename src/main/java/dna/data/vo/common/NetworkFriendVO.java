/*
 * Wraps a friend from another network in a JSON message made of a messageType and a FriendInfo
 * payload. FriendInfo derives a hash string from its other fields when built, while the outer
 * object's equals and hashCode use only the payload id, so copies of one friend with different
 * status count as equal. The two factories turn a Facebook profile into a not-invited entry and
 * turn an entry into its invited copy.
 */
package dna.data.vo.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import dna.data.AccountIdMapper;
import dna.data.vo.fb.FacebookUserProfileVO;

public class NetworkFriendVO {

    @JsonProperty
    private String messageType;
    @JsonProperty
    private FriendInfo data;

    /**
     * Jackson builds instances through this constructor; the payload must be non-null for equals
     * and hashCode to work.
     */
    @Deprecated
    @JsonCreator
    public NetworkFriendVO(@JsonProperty(value = "messageType") String messageType,
                           @JsonProperty(value = "data") FriendInfo data) {
        this.messageType = messageType;
        this.data = data;
    }

    public String getMessageType() {
        return messageType;
    }

    public FriendInfo getData() {
        return data;
    }

    public static class FriendInfo {
        @JsonProperty
        private String id;
        /**
         * Not a constructor parameter; always recomputed from id, network, name and status, so a
         * change to any of these changes it, while pictureUrl plays no part.
         */
        @JsonProperty
        private String hash;
        @JsonProperty
        private String socialNetwork;
        @JsonProperty
        private String name;
        @JsonProperty
        private String pictureUrl;
        @JsonProperty
        private String status;

        @JsonCreator
        public FriendInfo(@JsonProperty(value = "id") String id,
                          @JsonProperty(value = "socialNetwork") String socialNetwork,
                          @JsonProperty(value = "name") String name,
                          @JsonProperty(value = "pictureUrl") String pictureUrl,
                          @JsonProperty(value = "status") String status) {
            this.id = id;
            this.socialNetwork = socialNetwork;
            this.name = name;
            this.pictureUrl = pictureUrl;
            this.status = status;
            // StringBuilder throws on a null id; a null name or status appends the text null.
            // Example: id x, network FB, name Ann, status invited gives xFBAnninvited, and the
            // hash is that string's hashCode written in decimal.
            StringBuilder hashBuilder = new StringBuilder(id);
            hashBuilder.append(this.socialNetwork);
            hashBuilder.append(this.name);
            hashBuilder.append(this.status);
            this.hash = Integer.toString(hashBuilder.toString().hashCode());
        }

        public String getId() {
            return id;
        }


        public String getHash() {
            return hash;
        }

        public String getSocialNetwork() {
            return socialNetwork;
        }

        public String getName() {
            return name;
        }

        public String getPictureUrl() {
            return pictureUrl;
        }

        public String getStatus() {
            return status;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        NetworkFriendVO that = (NetworkFriendVO) o;
        // Equality by id alone; both payloads and their ids must be non-null.
        return this.data.id.equals(that.data.id);
    }

    @Override
    public int hashCode() {
        // Matches equals, so a HashSet holds at most one message per friend id and keeps the first
        // one added.
        return data.id.hashCode();
    }

    /**
     * Maps the Facebook id to a level-2 account id, fixes the network to FB and marks the friend
     * not_invited.
     */
    public static NetworkFriendVO createFrom(FacebookUserProfileVO userProfileVO) {
        String level2facebookAccountId = AccountIdMapper.createLevel2FacebookAccountId(userProfileVO.getId());
        return new NetworkFriendVO("fbFriendUserProfile", new NetworkFriendVO.FriendInfo(level2facebookAccountId, "FB", userProfileVO.getName(), userProfileVO.getPictureUrl(), "not_invited"));
    }

    /**
     * Keeps id, name and picture but sets status invited, so the hash differs while equals still
     * matches the origin.
     */
    public static NetworkFriendVO createInvited(NetworkFriendVO origin) {
        return new NetworkFriendVO("fbFriendUserProfile", new NetworkFriendVO.FriendInfo(origin.data.id, "FB", origin.data.name, origin.data.pictureUrl, "invited"));
    }
}
