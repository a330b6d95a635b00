/*
 * Holds only the tag string that names the Twitter network.
 */
package dna.data.entities.twitter;

public class Level2TwitterAccountEntity {

    public static final String SOCIAL_NETWORK_NAME = "TWITTER";
}
