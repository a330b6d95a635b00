package dna.data.dao;

import akka.dispatch.ExecutionContexts;

import dna.data.entities.Level1AccountEntity;
import dna.data.entities.Level3SocialDNAAccountEntity;
import dna.data.entities.fb.FacebookUserProfileStateEntity;
import dna.data.entities.fb.FacebookUserProfileViewEntity;
import dna.data.entities.fb.Level2FacebookAccountEntity;
import dna.data.entities.util.FacebookL2IdsHolderEntity;
import dna.data.entities.util.FacebookStateHistoryIdsHolderEntity;
import dna.data.entities.util.FacebookViewHistoryEntity;
import dna.data.entities.util.Level3SocialDNAIdsHolderEntity;
import dna.data.entities.vk.Level2VkontakteAccountEntity;
import dna.social.network.facebook.FacebookProvider;

import java.util.UUID;
import java.util.concurrent.Executors;

import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;

import standin.GraphApiStandIn;
import standin.RiakStandIn;

/**
 * Starts the Riak and Graph API stand-ins once for the test run, and joins Riak the way a caller
 * does: initialize, then addEntityClass for every entity class, under a database name of its own.
 */
public class StandInSupport {

    public static final Class<?>[] ENTITY_CLASSES = { Level1AccountEntity.class, Level2FacebookAccountEntity.class,
            Level2VkontakteAccountEntity.class, Level3SocialDNAAccountEntity.class, FacebookUserProfileStateEntity.class,
            FacebookUserProfileViewEntity.class, FacebookL2IdsHolderEntity.class, FacebookStateHistoryIdsHolderEntity.class,
            FacebookViewHistoryEntity.class, Level3SocialDNAIdsHolderEntity.class };

    private static boolean started;

    public static synchronized void startStandIns() throws Exception {
        if (!started) {
            new RiakStandIn(8098, 8087);
            System.setProperty(FacebookProvider.GRAPH_URL_PROPERTY, new GraphApiStandIn(0, "stubs/graph-users.json").getUrl());
            started = true;
        }
    }

    /** A fresh database: Riak initialized under a new name, with every entity class added. */
    public static String initializeRiak() throws Exception {
        startStandIns();
        String name = "test" + UUID.randomUUID().toString().substring(0, 8);
        Riak.initialize(name, ExecutionContexts.fromExecutorService(Executors.newFixedThreadPool(16)));
        for (Class<?> entityClass : ENTITY_CLASSES) {
            Riak.addEntityClass(entityClass);
        }
        return name;
    }

    public static <T> T await(Future<T> future) throws Exception {
        return Await.result(future, Duration.create(60, "seconds"));
    }
}
