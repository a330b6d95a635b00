/*
 * Holds only the tag string that names the LinkedIn network.
 */
package dna.data.entities.linkedin;

public class Level2LinkedInAccountEntity {
    public static final String SOCIAL_NETWORK_NAME = "LINKEDIN";
}
