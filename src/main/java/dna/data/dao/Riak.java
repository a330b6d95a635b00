/*
 * Holds process-wide Riak state in static fields: an HTTP client, a protocol-buffers client, the
 * execution context used for async work, and a database name that prefixes every bucket.
 * initialize must run first, since every accessor calls isInitialized and throws ServiceException
 * otherwise. Each entity class annotated with RiakEntity is then registered through
 * addEntityClass, which creates the bucket "databaseName-bucketName" with the annotation's
 * settings and, when siblings are allowed, instantiates the class's conflict resolver.
 * getFinalBucketName and getConflictResolver reject any class whose bucket was not registered this
 * way.
 */
package dna.data.dao;

import com.basho.riak.client.IRiakClient;
import com.basho.riak.client.RiakException;
import com.basho.riak.client.RiakFactory;
import com.basho.riak.client.cap.ConflictResolver;
import com.basho.riak.client.cap.DefaultRetrier;
import com.basho.riak.client.raw.http.HTTPClientConfig;
import com.basho.riak.client.raw.pbc.PBClientConfig;

import dna.play.util.exceptions.ServiceException;

import java.util.HashMap;

import play.Logger;

import scala.concurrent.ExecutionContext;

public class Riak {

    /**
     * Appended to an entity's fully qualified class name to find its resolver class, e.g. a.b.Foo
     * resolves to a.b.FooConflictResolver.
     */
    private static final String CONFLICT_RESOLVER_CLASS_END = "ConflictResolver";

    /**
     * Set by initialize and kept for the process lifetime; used for bucket creation and link
     * operations.
     */
    private static IRiakClient httpClient = null;

    /**
     * Set by initialize; used for plain fetch and store.
     */
    private static IRiakClient pbClient = null;

    private static ExecutionContext executionContext = null;

    /**
     * Upper bound on concurrent connections for the HTTP client.
     */
    private static final int MAX_CONNECTIONS = 50;

    /**
     * Initial and maximum pool sizes for the protocol-buffers client.
     */
    private static final int INITIAL_POOL_SIZE = 5;

    private static final int POOL_SIZE = 50;

    /**
     * Number of attempts when creating a bucket.
     */
    private static final int MAX_ATTEMPTS = 3;

    /**
     * Keys are final bucket names created by addEntityClass; only their presence is checked.
     */
    private static HashMap<String, Boolean> bucketMap = new HashMap<String, Boolean>();

    /**
     * Has an entry only for classes whose annotation allows siblings, so lookups for others return
     * null.
     */
    private static HashMap<Class, ConflictResolver> conflictResolverMap = new HashMap<Class, ConflictResolver>();

    private static String databaseName;

    public static void isInitialized() {
        // databaseName is assigned only after both clients were built, so a failed initialize
        // leaves this check failing even though executionContext is set.
        if (httpClient == null || pbClient == null || executionContext == null || databaseName == null || databaseName.isEmpty()) {
            throw new ServiceException("Riak has not been initialized correctly", null);
        }

        return;
    }

    /**
     * Builds both clients from fixed pool settings; any failure is wrapped in ServiceException.
     */
    public static void initialize(String name, ExecutionContext context) {
        Logger.info("Initialize Riak with databaseName : " + name);
        executionContext = context;

        try {
            // http
            HTTPClientConfig httpClientConfig = new HTTPClientConfig.Builder().withMaxConnections(MAX_CONNECTIONS).build();
            httpClient = RiakFactory.newClient(httpClientConfig);

            // pb
            PBClientConfig pbClientConfig = new PBClientConfig.Builder().withInitialPoolSize(INITIAL_POOL_SIZE).withPoolSize(POOL_SIZE).build();
            pbClient = RiakFactory.newClient(pbClientConfig);

            databaseName = name;

        } catch (Throwable throwable) {
            throw new ServiceException("Riak has not been initialized correctly", throwable, null);
        }

        return;
    }

    /**
     * Throws if never initialized; the fields are not cleared afterwards.
     */
    public static void tearDown() {
        Logger.info("Riak tearDown");
        isInitialized();

        httpClient.shutdown();
        pbClient.shutdown();

        return;
    }

    /**
     * Example: database "prod" and bucketName "accounts" give "prod-accounts", accepted only once
     * addEntityClass has registered that class.
     */
    public static <T> String getFinalBucketName(Class<T> clazz) {
        isInitialized();

        if (clazz.getAnnotation(RiakEntity.class) == null) {
            throw new ServiceException(clazz.getName() + " is not the Entity", null);
        }

        String bucketName = clazz.getAnnotation(RiakEntity.class).bucketName();

        String finalBucketName = databaseName + "-" + bucketName;

        if (bucketMap.get(finalBucketName) == null) {
            throw new ServiceException("Bucket has not been initialized correctly", null);
        }

        return finalBucketName;
    }

    /**
     * Returns null for registered classes without siblings; callers use that null to choose the
     * resolver-free fetch and store.
     */
    public static <T> ConflictResolver<T> getConflictResolver(Class<T> clazz) {
        isInitialized();

        if (clazz.getAnnotation(RiakEntity.class) == null) {
            throw new ServiceException(clazz.getName() + " is not the Entity", null);
        }

        String bucketName = clazz.getAnnotation(RiakEntity.class).bucketName();

        String finalBucketName = databaseName + "-" + bucketName;

        if (bucketMap.get(finalBucketName) == null) {
            throw new ServiceException("Bucket has not been initialized correctly", null);
        }

        return conflictResolverMap.get(clazz);
    }

    /**
     * Reads the class's RiakEntity settings, builds its resolver if needed, creates the bucket and
     * only then records it as registered.
     */
    public static <T> void addEntityClass(Class<T> clazz) {
        Logger.info("Add entity class : " + clazz.getName());

        isInitialized();

        if (clazz.getAnnotation(RiakEntity.class) == null) {
            throw new ServiceException(clazz.getName() + " is not the Entity", null);
        }

        String bucketName = clazz.getAnnotation(RiakEntity.class).bucketName();
        boolean allowSiblings = clazz.getAnnotation(RiakEntity.class).allowSiblings();
        boolean lastWriteWins = clazz.getAnnotation(RiakEntity.class).lastWriteWins();
        int r = clazz.getAnnotation(RiakEntity.class).R();
        int w = clazz.getAnnotation(RiakEntity.class).W();
        int n = clazz.getAnnotation(RiakEntity.class).N();
        // If either R or W exceeds N, both are set to N: R=4, W=2, N=3 becomes R=3, W=3.
        if (r > n || w > n) {
            r = n;
            w = n;
        }
        
        if (allowSiblings) {
            // The resolver class must exist under this name and have a public no-argument
            // constructor; otherwise registration fails before any bucket is created.
            String conflictResolverClassName = clazz.getName() + CONFLICT_RESOLVER_CLASS_END;

            try {
                @SuppressWarnings("unchecked")
                ConflictResolver<T> resolverIml = (ConflictResolver<T>) Class.forName(conflictResolverClassName).newInstance();
                conflictResolverMap.put(clazz, resolverIml);
            } catch (Exception e) {
                throw new ServiceException("Unable to create bucket with conflict resolver : " + conflictResolverClassName, e, null);
            }
        }

        String finalBucketName = databaseName + "-" + bucketName;

        Logger.info("Creating bucket with finalBucketName : " + finalBucketName);

        try {
            // Bucket properties are written through the HTTP client with search disabled and up to
            // MAX_ATTEMPTS tries.
            httpClient.createBucket(finalBucketName).allowSiblings(allowSiblings).lastWriteWins(lastWriteWins).disableSearch().r(r)
                    .w(w).nVal(n).lazyLoadBucketProperties().withRetrier(DefaultRetrier.attempts(MAX_ATTEMPTS)).execute();
        } catch (RiakException e) {
            throw new ServiceException("Unable to create bucket with finalName : " + finalBucketName, e, null);
        }

        // Reached only after bucket creation succeeded, so a failed class stays unregistered.
        bucketMap.put(finalBucketName, true);

        return;
    }

    public static IRiakClient httpClient() {
        isInitialized();

        return httpClient;
    }

    public static IRiakClient pbcClient() {
        isInitialized();

        return pbClient;
    }

    public static ExecutionContext getExecutionContext() {
        isInitialized();

        return executionContext;
    }

}
