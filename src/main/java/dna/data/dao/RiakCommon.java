/*
 * Generic Riak data access for registered entity classes: fetch by id, store, link walk and adding
 * a link, each sync method paired with a Future that runs it on Riak's execution context. Every
 * operation resolves its bucket name and optional conflict resolver through Riak, so the entity
 * classes must have been registered with Riak.addEntityClass first. Missing arguments
 * short-circuit to null, an empty map or a no-op without contacting Riak; other failures are
 * wrapped in ServiceException carrying the token's account id. Each operation is timed with a
 * JMonitor that is stopped whether it succeeds or fails.
 */
package dna.data.dao;

import akka.dispatch.Futures;
import akka.dispatch.OnComplete;

import com.basho.riak.client.IRiakClient;
import com.basho.riak.client.IRiakObject;
import com.basho.riak.client.RiakLink;
import com.basho.riak.client.bucket.Bucket;
import com.basho.riak.client.cap.ConflictResolver;
import com.basho.riak.client.convert.JSONConverter;
import com.basho.riak.client.query.WalkResult;

import dna.data.entities.Level1AccountEntity;
import dna.data.entities.fb.Level2FacebookAccountEntity;
import dna.data.entities.vk.Level2VkontakteAccountEntity;
import dna.play.util.exceptions.EntityNotFoundException;
import dna.play.util.exceptions.ServiceException;
import dna.play.util.identity.Token;
import dna.play.util.jmonitor.JMonitor;
import dna.play.util.jmonitor.JMonitorFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import scala.concurrent.Future;

public class RiakCommon {

    /**
     * Any exception from the sync fetch makes the returned Future fail instead of being thrown to
     * the caller.
     */
    public static <T> Future<T> fetchEntityById(final String id, final Class<T> clazz, final Token token) {
        return Futures.future(new Callable<T>() {
            public T call() throws Exception {
                return fetchEntityByIdSync(id, clazz, token);
            }
        }, Riak.getExecutionContext());
    }

    /**
     * Returns null without a database call if the id is null or empty or if the class or token is
     * null.
     */
    public static <T> T fetchEntityByIdSync(String id, Class<T> clazz, Token token) {
        JMonitor monitor = JMonitorFactory.start("DB: RiakCommon.fetchEntityByIdSync : " + (clazz != null ? clazz.getName() : "null"));

        try {
            if (id == null || id.isEmpty() || clazz == null || token == null) {
                // we token as an action of an actual user anyway, there must be
                // a present accoundId
                return null;
            }

            // Throws if the class was never registered; the catch below wraps that in
            // ServiceException.
            String finalBucketName = Riak.getFinalBucketName(clazz);

            IRiakClient pbRiakClient = Riak.pbcClient();
            // lazyLoadBucketProperties defers loading the bucket's properties, since only the
            // bucket handle is needed here.
            Bucket bucket = pbRiakClient.fetchBucket(finalBucketName).lazyLoadBucketProperties().execute();

            ConflictResolver<T> conflictResolver = Riak.getConflictResolver(clazz);

            // A resolver exists only for classes whose annotation allows siblings; otherwise the
            // client's default fetch is used.
            if (conflictResolver == null) {
                return bucket.fetch(id, clazz).execute();
            } else {
                return bucket.fetch(id, clazz).withResolver(conflictResolver).execute();
            }
        } catch (Throwable throwable) {
            // Exceptions can only arise after the guard, so clazz and token are non-null here.
            throw new ServiceException("Error during fetching " + clazz.getName(), throwable, token.getAccountId());
        } finally {
            monitor.stop();
        }
    }

    /**
     * The Future completes with null once the store finishes, or fails with the wrapped exception.
     */
    public static <T> Future<Void> storeEntity(final T entity, final Token token) {
        return Futures.future(new Callable<Void>() {
            public Void call() throws Exception {
                storeEntitySync(entity, token);
                return null;
            }
        }, Riak.getExecutionContext());
    }

    /**
     * A null entity or token is silently ignored; the bucket is derived from the entity's runtime
     * class.
     */
    public static <T> void storeEntitySync(T entity, Token token) {
        JMonitor monitor = JMonitorFactory.start("DB: RiakCommon.storeEntitySync : " + (entity != null ? entity.getClass().getName() : "null"));

        try {
            if (entity == null || token == null) {
                return;
            }

            String finalBucketName = Riak.getFinalBucketName(entity.getClass());

            IRiakClient pbRiakClient = Riak.pbcClient();
            Bucket bucket = pbRiakClient.fetchBucket(finalBucketName).lazyLoadBucketProperties().execute();
            @SuppressWarnings("unchecked")
            ConflictResolver<T> conflictResolver = Riak.getConflictResolver((Class<T>) entity.getClass());
            // Without a resolver the body is not returned; with one, the stored value is returned
            // with the resolver attached.
            if (conflictResolver == null) {
                bucket.store(entity).returnBody(false).execute();
            } else {
                bucket.store(entity).returnBody(true).withResolver(conflictResolver).execute();
            }
        } catch (Throwable throwable) {
            throw new ServiceException("Error during storing " + entity.getClass().getName(), throwable, token.getAccountId());
        } finally {
            monitor.stop();
        }
    }

    public static Future<Map<String, Object>> linkWalk(final String fromEntityId, final Class fromClazz, final Class targetClazz,
            final String tag, final Token token) {
        return Futures.future(new Callable<Map<String, Object>>() {
            public Map<String, Object> call() throws Exception {
                return linkWalkSync(fromEntityId, fromClazz, targetClazz, tag, token);
            }
        }, Riak.getExecutionContext());
    }

    /**
     * Walks one link step from the given entity and groups the linked objects by key prefix into
     * lists under "FB", "VK" and "BA"; keys with any other prefix, such as "DNA", are skipped.
     */
    public static Map<String, Object> linkWalkSync(String fromEntityId, Class fromClazz, Class targetClazz, String tag, Token token) {
        String targetClassName = targetClazz != null ? targetClazz.getName() : "null";

        JMonitor monitor = JMonitorFactory.start("DB: RiakCommon.linkWalkSync fromClazz : " + (fromClazz != null ? fromClazz.getName() : "null") + ": targetClazz : "
                + targetClassName + " tag : " + tag);

        String finalFromBucketName = null;
        String finalTargetBucketName = null;
        String finalTag = null;

        try {
            // Missing arguments give an empty map rather than null, so callers can iterate the
            // result directly.
            if (fromEntityId == null || fromEntityId.isEmpty() || fromClazz == null || token == null) {
                // we token as an action of an actual user anyway, there must be
                // a present accoundId
                return new HashMap<String, Object>();
            }

            finalFromBucketName = Riak.getFinalBucketName(fromClazz);
            // "_" acts as a wildcard in a Riak link-walk step, so a null target class or tag
            // matches any bucket or tag.
            finalTargetBucketName = targetClazz != null ? Riak.getFinalBucketName(targetClazz) : "_";
            finalTag = tag != null ? tag : "_";

            IRiakClient httpClient = Riak.httpClient();
            Bucket bucket = httpClient.fetchBucket(finalFromBucketName).lazyLoadBucketProperties().execute();
            ConflictResolver conflictResolver = Riak.getConflictResolver(fromClazz);

            // Fetches with the resolver and writes the result back, so the following untyped
            // fetch, which carries no resolver, reads the resolved value.
            Object obj = bucket.fetch(fromEntityId, fromClazz).withResolver(conflictResolver).execute();
            bucket.store(fromEntityId, obj).withResolver(conflictResolver).execute();

            // Fetched as a raw IRiakObject because the walk has to start from the stored object,
            // links included.
            IRiakObject fromObject = bucket.fetch(fromEntityId).execute();

            WalkResult walkResult = httpClient.walk(fromObject).addStep(finalTargetBucketName, finalTag).execute();

            Map<String, Object> linkWalkResultContainer = new HashMap<>();

            // The walk result yields one collection of objects per step; with a single step there
            // is one collection.
            for (Collection<IRiakObject> eachCollection : walkResult) {
                for (IRiakObject eachObject : eachCollection) {
                    String key = eachObject.getKey();

                    // The prefixes match those from AccountIdMapper, so an "FB…" key is decoded as
                    // a Level2FacebookAccountEntity using that class's bucket.
                    if (key.startsWith("FB")) {
                        JSONConverter<Level2FacebookAccountEntity> jsonConverter = new JSONConverter<>(Level2FacebookAccountEntity.class,
                                Riak.getFinalBucketName(Level2FacebookAccountEntity.class));
                        Level2FacebookAccountEntity level2FacebookAccountEntity = jsonConverter.toDomain(eachObject);
                        List<Level2FacebookAccountEntity> level2FacebookAccountEntityList = null;
                        // The first object under a prefix creates the list; later ones append to
                        // the same list, so put just replaces it with itself.
                        if (linkWalkResultContainer.get("FB") != null) {
                            level2FacebookAccountEntityList = (List<Level2FacebookAccountEntity>) linkWalkResultContainer.get("FB");
                        } else {
                            level2FacebookAccountEntityList = new ArrayList<>();
                        }
                        level2FacebookAccountEntityList.add(level2FacebookAccountEntity);
                        linkWalkResultContainer.put("FB", level2FacebookAccountEntityList);
                    } else if (key.startsWith("VK")) {
                        JSONConverter<Level2VkontakteAccountEntity> jsonConverter = new JSONConverter<>(Level2VkontakteAccountEntity.class,
                                Riak.getFinalBucketName(Level2VkontakteAccountEntity.class));
                        Level2VkontakteAccountEntity level2VkontakteAccountEntity = jsonConverter.toDomain(eachObject);
                        List<Level2VkontakteAccountEntity> level2VkontakteAccountEntityList = null;
                        if (linkWalkResultContainer.get("VK") != null) {
                            level2VkontakteAccountEntityList = (List<Level2VkontakteAccountEntity>) linkWalkResultContainer.get("VK");
                        } else {
                            level2VkontakteAccountEntityList = new ArrayList<>();
                        }
                        level2VkontakteAccountEntityList.add(level2VkontakteAccountEntity);
                        linkWalkResultContainer.put("VK", level2VkontakteAccountEntityList);
                    } else if (key.startsWith("BA")) {
                        JSONConverter<Level1AccountEntity> jsonConverter = new JSONConverter<>(Level1AccountEntity.class,
                                Riak.getFinalBucketName(Level1AccountEntity.class));
                        Level1AccountEntity level1account = jsonConverter.toDomain(eachObject);
                        List<Level1AccountEntity> level1AccountEntityList = null;
                        if (linkWalkResultContainer.get("BA") != null) {
                            level1AccountEntityList = (List<Level1AccountEntity>) linkWalkResultContainer.get("BA");
                        } else {
                            level1AccountEntityList = new ArrayList<>();
                        }
                        level1AccountEntityList.add(level1account);
                        linkWalkResultContainer.put("BA", level1AccountEntityList);
                    }
                }
            }

            return linkWalkResultContainer;
        } catch (Throwable throwable) {
            // If the failure came from resolving a bucket name, the names not yet set appear as
            // "null" in the message.
            throw new ServiceException("Error during link walking from : " + finalFromBucketName + " to : " + finalTargetBucketName,
                    throwable, token.getAccountId());
        } finally {
            monitor.stop();
        }
    }

    /**
     * The monitor starts on the calling thread and stops in onComplete, so the measured time
     * covers the whole asynchronous link operation.
     */
    public static Future<Void> addLinkTo(final String fromId, final Class fromClazz, final Class toAccountClazz,
            final String targetAccountId, final String tag, final Token token) {
        final JMonitor monitor = JMonitorFactory.start("DB: RiakCommon.addLinkTo toAccountClazz : " + (toAccountClazz != null ? toAccountClazz.getName() : "null") + " tag : "
                + tag);

        return Futures.future(new Callable<Void>() {
            public Void call() throws Exception {
                // Any missing or empty argument completes the Future with null without touching
                // Riak.
                if (fromId == null || fromId.isEmpty() || fromClazz == null || toAccountClazz == null || targetAccountId == null
                        || targetAccountId.isEmpty() || tag == null || tag.isEmpty() || token == null) {
                    // we token as an action of an actual user anyway, there
                    // must be
                    // a present accoundId
                    return null;
                }

                // These calls sit outside the try, so an unregistered class fails the Future with
                // Riak's own ServiceException rather than the wrapped one below.
                String finalFromBucketName = Riak.getFinalBucketName(fromClazz);
                String finalToBucketName = Riak.getFinalBucketName(toAccountClazz);

                IRiakClient httpClient = Riak.httpClient();

                try {
                    Bucket bucket = httpClient.fetchBucket(finalFromBucketName).execute();
                    ConflictResolver conflictResolver = Riak.getConflictResolver(fromClazz);

                    // Same resolve-and-write-back step as in linkWalkSync, so the raw fetch below
                    // sees the resolved value.
                    Object obj = bucket.fetch(fromId, fromClazz).withResolver(conflictResolver).execute();
                    bucket.store(fromId, obj).withResolver(conflictResolver).execute();

                    IRiakObject fromObject = bucket.fetch(fromId).execute();

                    // A null means no object exists under fromId; the EntityNotFoundException
                    // thrown here is caught below and rewrapped as ServiceException.
                    if (fromObject == null) {
                        throw new EntityNotFoundException("Error during make a link from : " + finalFromBucketName + " to : "
                                + finalToBucketName, token.getAccountId());
                    }

                    // Adds a link to the target's bucket and key with the given tag, then stores
                    // the raw object so its existing data and links are written back with it.
                    fromObject.addLink(new RiakLink(finalToBucketName, targetAccountId, tag));
                    bucket.store(fromObject).returnBody(false).execute();
                } catch (Throwable throwable) {
                    throw new ServiceException("Error during linking Level2FacebookAccountEntity", throwable, token.getAccountId());
                }

                return null;
            }
        }, Riak.getExecutionContext()).andThen(new OnComplete<Void>() {
            @Override
            public void onComplete(Throwable throwable, Void aVoid) throws Throwable {
                monitor.stop();
            }
        }, Riak.getExecutionContext());
    }
}
