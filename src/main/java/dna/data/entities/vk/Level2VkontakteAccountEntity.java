package dna.data.entities.vk;

public class Level2VkontakteAccountEntity {

    /**
     * Network tag used for VK accounts.
     */
    public static final String SOCIAL_NETWORK_NAME = "VK";

}
