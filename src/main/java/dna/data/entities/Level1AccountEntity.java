/*
 * Persistent base account record kept in the Riak bucket named by BUCKET_NAME. It is keyed by
 * accountId, links to a level-3 social DNA account id and records when the object was created.
 * Jackson annotations map the fields for serialization. The static fetch and store helpers
 * delegate to RiakCommon with a Token, in both a Future-returning form and a blocking form.
 */
package dna.data.entities;

import com.basho.riak.client.convert.RiakKey;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import dna.data.dao.RiakCommon;
import dna.data.dao.RiakEntity;
import dna.play.util.identity.Token;

import org.joda.time.DateTime;

import scala.concurrent.Future;

/**
 * Represents base user information layer.
 */
@RiakEntity(bucketName=Level1AccountEntity.BUCKET_NAME, lastWriteWins=true)
public class Level1AccountEntity {
        
    public final static String BUCKET_NAME = "level1.account";
    
    public final static String ACCOUNT_ID_PREFIX = "BA";

    /**
     * Riak key of the object; it is final, so it is fixed once the object is constructed.
     */
    @RiakKey
    @JsonProperty
    private final String accountId;

    /**
     * The only field with a setter, so it can be relinked to a different level-3 account after
     * creation.
     */
    @JsonProperty
    private String level3SocialDNAAccountId;

    @JsonProperty
    private long creationTimeMillis;

    @Deprecated
    @JsonCreator
    public Level1AccountEntity(
        @JsonProperty("accountId")
        String accountId, 
        @JsonProperty("level3SocialDNAAccountId")
        String level3SocialDNAAccountId) {

        super();
        this.accountId = accountId;
        this.level3SocialDNAAccountId = level3SocialDNAAccountId;
        // The creation time is read from the clock here, because the constructor takes no
        // creation-time parameter.
        this.creationTimeMillis = DateTime.now().getMillis();
    }

    public String getAccountId() {
        return accountId;
    }

    public long getCreationTimeMillis() {
        return creationTimeMillis;
    }

    public String getLevel3SocialDNAAccountId() {
        return level3SocialDNAAccountId;
    }

    public void setLevel3SocialDNAAccountId(String level3SocialDNAAccountId) {
        this.level3SocialDNAAccountId = level3SocialDNAAccountId;
    }
    
    /**
     * Returns a Scala Future that completes with the entity stored under accountId; fetchByIdSync
     * performs the same lookup but blocks until it finishes.
     */
    public static Future<Level1AccountEntity> fetchById(String accountId, Token token) {
        return RiakCommon.<Level1AccountEntity>fetchEntityById(accountId, Level1AccountEntity.class, token);
    }
    
    public static Level1AccountEntity fetchByIdSync(String accountId, Token token) {
        return RiakCommon.<Level1AccountEntity>fetchEntityByIdSync(accountId, Level1AccountEntity.class, token);
    }
    
    /**
     * The returned Future carries no value and only signals when the write finishes; storeSync
     * blocks instead.
     */
    public static Future<Void> store(Level1AccountEntity level1AccountEntity, Token token) {
        return RiakCommon.<Level1AccountEntity>storeEntity(level1AccountEntity, token);
    }
    
    public static void storeSync(Level1AccountEntity level1AccountEntity, Token token) {
        RiakCommon.<Level1AccountEntity>storeEntitySync(level1AccountEntity, token);
    }
        
}
