/*
 * Declares only the Riak bucket name and network code for level-2 VK accounts; it has no stored
 * fields.
 */
package dna.data.entities.vk;

import dna.data.dao.RiakEntity;

@RiakEntity(bucketName = Level2VkontakteAccountEntity.BUCKET_NAME)
public class Level2VkontakteAccountEntity {

    public final static String BUCKET_NAME = "level2vkontakte.account";

    public static final String SOCIAL_NETWORK_NAME = "VK";

}
