/*
 * Checks Riak's lifecycle: before initialize each call throws ServiceException, and afterwards
 * each added entity class gets a bucket named "<database>-<bucketName>" whose properties come from
 * its @RiakEntity annotation. When siblings are allowed it also gets a conflict resolver named
 * after the entity class. a_ must run before b_, because it needs Riak uninitialized and b_
 * initializes it.
 */
package dna.data.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import akka.dispatch.ExecutionContexts;

import com.basho.riak.client.bucket.Bucket;

import dna.data.entities.Level1AccountEntity;
import dna.data.entities.Level3SocialDNAAccountEntity;
import dna.data.entities.Level3SocialDNAAccountEntityConflictResolver;
import dna.data.entities.util.FacebookL2IdsHolderEntity;
import dna.data.entities.util.FacebookL2IdsHolderEntityConflictResolver;
import dna.play.util.exceptions.ServiceException;

import java.util.concurrent.Executors;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Runs in a JVM of its own (see pom.xml), so Riak starts uninitialized; the methods run in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RiakSetupTest {

    /** Asks for quorums above N, which addEntityClass clamps to N. */
    @RiakEntity(bucketName = "clamped", N = 2, R = 3, W = 1)
    public static class ClampedEntity {
    }

    /** Allows siblings, but no NoResolverEntityConflictResolver exists. */
    @RiakEntity(bucketName = "no.resolver", allowSiblings = true)
    public static class NoResolverEntity {
    }

    /** An entity that is never added. */
    @RiakEntity(bucketName = "never.added")
    public static class UnregisteredEntity {
    }

    /**
     * Passes only on ServiceException; the AssertionError from fail() and any other exception
     * propagate and fail the test.
     */
    private static void assertServiceException(Runnable call) {
        try {
            call.run();
            fail();
        } catch (ServiceException expected) {
        }
    }

    @Test
    public void a_callsBeforeInitializeEndInServiceException() {
        // Even tearDown throws before initialize.
        assertServiceException(() -> Riak.getFinalBucketName(Level1AccountEntity.class));
        assertServiceException(() -> Riak.addEntityClass(Level1AccountEntity.class));
        assertServiceException(() -> Riak.getExecutionContext());
        assertServiceException(() -> Riak.tearDown());
    }

    @Test
    public void b_everyEntityClassGetsItsBucketAndResolver() throws Exception {
        StandInSupport.startStandIns();
        Riak.initialize("setup", ExecutionContexts.fromExecutorService(Executors.newFixedThreadPool(2)));
        for (Class<?> entityClass : StandInSupport.ENTITY_CLASSES) {
            Riak.addEntityClass(entityClass);
        }

        // The bucket name is the database name, a hyphen, then the annotation's bucketName.
        assertEquals("setup-level1.account", Riak.getFinalBucketName(Level1AccountEntity.class));
        // The level-1 bucket allows no siblings, so no resolver is registered and the lookup
        // returns null.
        assertNull(Riak.getConflictResolver(Level1AccountEntity.class));
        assertTrue(Riak.getConflictResolver(Level3SocialDNAAccountEntity.class) instanceof Level3SocialDNAAccountEntityConflictResolver);
        assertTrue(Riak.getConflictResolver(FacebookL2IdsHolderEntity.class) instanceof FacebookL2IdsHolderEntityConflictResolver);

        // Properties are read back from the server over HTTP: last write wins, no siblings, N 3
        // and R 2; the protocol-buffers client sees the same server for the level-3 bucket.
        Bucket level1 = Riak.httpClient().fetchBucket("setup-level1.account").execute();
        assertTrue(level1.getLastWriteWins());
        assertEquals(false, level1.getAllowSiblings());
        assertEquals(Integer.valueOf(3), level1.getNVal());
        assertEquals(2, level1.getR().getIntValue());
        assertTrue(Riak.pbcClient().fetchBucket("setup-level3social.dna.account").execute().getAllowSiblings());

        Riak.addEntityClass(ClampedEntity.class);
        Bucket clamped = Riak.httpClient().fetchBucket("setup-clamped").execute();
        // With N 2, the bucket ends with both R and W at 2.
        assertEquals(2, clamped.getR().getIntValue());
        assertEquals(2, clamped.getW().getIntValue());

        // Allowing siblings without a resolver class of the expected name is rejected.
        assertServiceException(() -> Riak.addEntityClass(NoResolverEntity.class));
        // A class with no @RiakEntity annotation is rejected.
        assertServiceException(() -> Riak.addEntityClass(String.class));
        // Lookups for a class never added throw rather than return null.
        assertServiceException(() -> Riak.getFinalBucketName(UnregisteredEntity.class));
        assertServiceException(() -> Riak.getConflictResolver(UnregisteredEntity.class));
        Riak.tearDown();
    }
}
