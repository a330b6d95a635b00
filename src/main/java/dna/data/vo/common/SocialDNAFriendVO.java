/*
 * Carries a friend who has a level-3 account as a JSON message made of a messageType and a
 * DNAFriendInfo payload with name, picture, rank and scores. DNAFriendInfo derives a hash string
 * from all six of its fields, so any change to them gives a new hash, while the outer equals and
 * hashCode compare only the payload id. The factory builds one from a
 * Level3SocialDNAAccountEntity, using its level-3 account id as the friend id.
 */
package dna.data.vo.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import dna.data.entities.Level3SocialDNAAccountEntity;

public class SocialDNAFriendVO {

    @JsonProperty
    private String messageType;
    /**
     * Must be non-null, since equals and hashCode read its id.
     */
    @JsonProperty
    private DNAFriendInfo data;

    @JsonCreator
    public SocialDNAFriendVO(@JsonProperty(value = "messageType") String messageType,
                             @JsonProperty(value = "data") DNAFriendInfo data) {
        this.messageType = messageType;
        this.data = data;
    }

    public String getMessageType() {
        return messageType;
    }

    public DNAFriendInfo getData() {
        return data;
    }

    public static class DNAFriendInfo {
        @JsonProperty
        private String id;
        /**
         * Not a constructor parameter; derived in the constructor from the six fields.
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
        private String rank;
        @JsonProperty
        private int scores;

        /**
         * Jackson builds instances through this constructor, and the hash is recomputed every
         * time, whatever hash the JSON held.
         */
        @JsonCreator
        public DNAFriendInfo(@JsonProperty(value = "id") String id,
                             @JsonProperty(value = "socialNetwork") String socialNetwork,
                             @JsonProperty(value = "name") String name,
                             @JsonProperty(value = "pictureUrl") String pictureUrl,
                             @JsonProperty(value = "rank") String rank,
                             @JsonProperty(value = "scores") int scores) {
            this.id = id;
            this.socialNetwork = socialNetwork;
            this.name = name;
            this.pictureUrl = pictureUrl;
            this.rank = rank;
            this.scores = scores;
            // Append order fixes the hashed text; a null id throws from StringBuilder and other
            // nulls append the text null. Example: id d1, network DNA, name Bo, picture p, rank
            // gold, scores 42 gives d1DNABopgold42, and the hash is that string's hashCode in
            // decimal.
            StringBuilder hashBuilder = new StringBuilder(id);
            hashBuilder.append(this.socialNetwork);
            hashBuilder.append(this.name);
            hashBuilder.append(this.pictureUrl);
            hashBuilder.append(this.rank);
            // Scores enter as decimal text right after the rank, so any change in score changes
            // the hashed string.
            hashBuilder.append(Integer.toString(this.scores));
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

        public String getRank() {
            return rank;
        }

        public int getScores() {
            return scores;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SocialDNAFriendVO that = (SocialDNAFriendVO) o;
        // Equality by id alone, so two messages for one account with different scores or rank are
        // equal.
        return this.data.id.equals(that.data.id);
    }

    @Override
    public int hashCode() {
        // Matches equals, so a HashSet keeps only the first message added for each account id.
        return data.id.hashCode();
    }

    /**
     * Fixes the network to DNA and the message type to dnaFriendUserProfile; rank and scores are
     * copied straight from the account.
     */
    public static SocialDNAFriendVO createFromLevel3SocialDNAAccount(final Level3SocialDNAAccountEntity accountEntity) {
        return new SocialDNAFriendVO("dnaFriendUserProfile", new DNAFriendInfo(accountEntity.getLevel3SocialDNAAccountId(), "DNA", accountEntity.getName(), accountEntity.getPictureUrl(), accountEntity.getRank(), accountEntity.getScores()));
    }
}
