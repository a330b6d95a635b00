/*
 * Keeps, per holder key in a Riak bucket that allows siblings, a set of level-3 account ids, and
 * offers both a blocking and an Akka-future version of each operation. The two inform methods read
 * the holder for the key from AccountIdMapper.createLevel3SocialDNAIdsHolderId, add one id
 * (creating the holder when none is stored) and write it back, so each write is a
 * read-modify-write on a shared key. The grab methods build one holder key per calendar date from
 * Constants.BEGINNING_LOCAL_DATE through today and return the union of the ids found. Every public
 * operation starts a JMonitor and stops it when its work ends, on success or failure.
 */
package dna.data.entities.util;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;
import akka.dispatch.OnComplete;

import com.basho.riak.client.convert.RiakKey;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import dna.data.AccountIdMapper;
import dna.data.dao.Riak;
import dna.data.dao.RiakCommon;
import dna.data.dao.RiakEntity;
import dna.play.util.Constants;
import dna.play.util.identity.Token;
import dna.play.util.jmonitor.JMonitor;
import dna.play.util.jmonitor.JMonitorFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.joda.time.LocalDate;

import scala.concurrent.Future;

/**
 * allowSiblings keeps concurrent writes to one key side by side instead of dropping one; the
 * resolver in this package merges such siblings by uniting their id sets.
 */
@RiakEntity(bucketName = Level3SocialDNAIdsHolderEntity.BUCKET_NAME, allowSiblings = true)
public class Level3SocialDNAIdsHolderEntity {

    public static final String BUCKET_NAME = "ids.holder.level3social.dna.account";

    /**
     * Serves as the Riak key and is also written to JSON, so deserialized copies and siblings
     * carry it back.
     */
    @JsonProperty
    @RiakKey
    private final String holderId;
    /**
     * May be null when built that way or when the stored JSON lacks the field; addId and the grab
     * methods handle null.
     */
    @JsonProperty
    private Set<String> allIds;

    /**
     * Jackson builds instances through this constructor; the given set is kept by reference, not
     * copied, so later changes by the caller show up here.
     */
    @JsonCreator
    public Level3SocialDNAIdsHolderEntity(@JsonProperty("holderId") String holderId,
                                          @JsonProperty("allIds") Set<String> allIds) {
        this.holderId = holderId;
        this.allIds = allIds;
    }

    public Set<String> getAllIds() {
        return allIds;
    }

    /**
     * Creates the set on first use so a holder read back without ids can still take one; adding an
     * id already present leaves the set unchanged.
     */
    public void addId(String id) {
        if (allIds == null) {
            allIds = new HashSet<String>();
        }
        allIds.add(id);
    }

    public String getHolderId() {
        return holderId;
    }

    /**
     * Thin wrappers that fix the entity class for RiakCommon; callers treat a null fetch result as
     * no holder stored under the key.
     */
    private static Future<Level3SocialDNAIdsHolderEntity> fetchById(String holderId, Token token) {
        return RiakCommon.fetchEntityById(holderId, Level3SocialDNAIdsHolderEntity.class, token);
    }

    private static Level3SocialDNAIdsHolderEntity fetchByIdSync(String holderId, Token token) {
        return RiakCommon.fetchEntityByIdSync(holderId, Level3SocialDNAIdsHolderEntity.class, token);
    }

    private static Future<Void> store(Level3SocialDNAIdsHolderEntity holderEntity, Token token) {
        return RiakCommon.storeEntity(holderEntity, token);
    }

    private static void storeSync(Level3SocialDNAIdsHolderEntity holderEntity, Token token) {
        RiakCommon.storeEntitySync(holderEntity, token);
    }

    /**
     * Returns a future that completes once the updated holder is stored, with fetch and store on
     * Riak's execution context. Example: with holder {a, b} stored, passing c stores {a, b, c};
     * with no holder stored, a new holder {c} is stored under the same key.
     */
    public static Future<Void> informAboutNewLevel3SocialDNAAccount(final String level3SocialDNAId, final Token token) {
        final String currentId = AccountIdMapper.createLevel3SocialDNAIdsHolderId();
        // Final so the completion callback can stop it after the whole chain ends.
        final JMonitor idHolderMonitor = JMonitorFactory.start("DB: Level3SocialDNAIdsHolderEntity.informAboutNewLevel3SocialDNAAccount");

        Future<Level3SocialDNAIdsHolderEntity> currentHolderFuture = fetchById(currentId, token);

        Future<Void> informFuture = currentHolderFuture.flatMap(new Mapper<Level3SocialDNAIdsHolderEntity, Future<Void>>() {
            @Override
            public Future<Void> apply(Level3SocialDNAIdsHolderEntity fetchedHolder) {
                // A null result means no holder exists for this key yet.
                if (fetchedHolder != null) {
                    fetchedHolder.addId(level3SocialDNAId);
                    return store(fetchedHolder, token);
                } else {
                    Set<String> newSet = new HashSet<String>();
                    newSet.add(level3SocialDNAId);
                    Level3SocialDNAIdsHolderEntity newOneHolder = new Level3SocialDNAIdsHolderEntity(currentId, newSet);
                    return store(newOneHolder, token);
                }
            }
        }, Riak.getExecutionContext());

        // andThen stops the monitor on success or failure and passes the store result or error
        // through unchanged.
        return informFuture.andThen(new OnComplete<Void>() {
            @Override
            public void onComplete(Throwable t, Void result) throws Throwable {
                idHolderMonitor.stop();
            }
        }, Riak.getExecutionContext());
    }

    /**
     * Blocking twin of the method above; finally stops the monitor even when fetch or store
     * throws, and the exception still reaches the caller.
     */
    public static void informAboutNewLevel3SocialDNAAccountSync(String level3SocialDNAId, Token token) {
        String currentId = AccountIdMapper.createLevel3SocialDNAIdsHolderId();
        JMonitor idHolderMonitor = JMonitorFactory.start("DB: Level3SocialDNAIdsHolderEntity.informAboutNewLevel3SocialDNAAccountSync");
        try {
            Level3SocialDNAIdsHolderEntity currentHolder = fetchByIdSync(currentId, token);
            if (currentHolder != null) {
                currentHolder.addId(level3SocialDNAId);
            } else {
                Set<String> newSet = new HashSet<String>();
                newSet.add(level3SocialDNAId);
                currentHolder = new Level3SocialDNAIdsHolderEntity(currentId, newSet);
            }
            storeSync(currentHolder, token);
        } finally {
            idHolderMonitor.stop();
        }
    }

    /**
     * Instance method that reads no fields of the instance; fetches each date one after another.
     * Example: if the start date is three days before today, the loop reads those three dates and
     * the line after it reads today, four fetches in all; if the start date is today or later,
     * only today is read.
     */
    public Set<String> grabAllLevel3SocialDNAAccountIdsFromTheBeginningSync(Token token) {
        JMonitor idHolderfromTheBeginningMonitor = JMonitorFactory.start("DB: Level3SocialDNAIdsHolderEntity.grabAllLevel3SocialDNAAccountIdsFromTheBeginningSync");
        try {
            LocalDate today = LocalDate.now();
            LocalDate tmpStartDate = LocalDate.parse(Constants.BEGINNING_LOCAL_DATE.asString());
            // A fresh set, so the per-date sets, which may be the holders' own, are never handed
            // to the caller.
            Set<String> finalResultSet = new HashSet<String>();
            // toDate gives each date's start in the default zone, so before holds only for dates
            // strictly earlier than today; today is read once after the loop.
            while (tmpStartDate.toDate().before(today.toDate())) {
                finalResultSet.addAll(grabLevel3SocialDNAAccountIdsForDateSync(tmpStartDate, token));
                tmpStartDate = tmpStartDate.plusDays(1);
            }
            finalResultSet.addAll(grabLevel3SocialDNAAccountIdsForDateSync(today, token));

            return finalResultSet;
        } finally {
            idHolderfromTheBeginningMonitor.stop();
        }
    }

    /**
     * Starts every per-date fetch at once instead of in turn; each per-date call also runs its own
     * monitor.
     */
    public Future<Set<String>> grabAllLevel3SocialDNAAccountIdsFromTheBeginning(Token token) {
        final JMonitor idHolderfromTheBeginningMonitor = JMonitorFactory.start("DB: Level3SocialDNAIdsHolderEntity.grabAllLevel3SocialDNAAccountIdsFromTheBeginning");

        LocalDate today = LocalDate.now();
        List<Future<Set<String>>> listOfFutures = new ArrayList<Future<Set<String>>>();

        LocalDate tmpStartDate = LocalDate.parse(Constants.BEGINNING_LOCAL_DATE.asString());
        while (tmpStartDate.toDate().before(today.toDate())) {
            listOfFutures.add(grabLevel3SocialDNAAccountIdsForDate(tmpStartDate, token));
            tmpStartDate = tmpStartDate.plusDays(1);
        }

        listOfFutures.add(grabLevel3SocialDNAAccountIdsForDate(today, token));
        // sequence completes when all per-date futures have, keeping their order, and fails if any
        // one of them fails.
        Future<Iterable<Set<String>>> resultFuture = Futures.sequence(listOfFutures, Riak.getExecutionContext());

        return resultFuture.flatMap(new Mapper<Iterable<Set<String>>, Future<Set<String>>>() {
            @Override
            public Future<Set<String>> apply(final Iterable<Set<String>> idSets) {
                // The union runs in its own future on the Riak context; empty sets from dates
                // without a holder add nothing.
                return Futures.future(new Callable<Set<String>>() {
                    @Override
                    public Set<String> call() throws Exception {
                        Set<String> resultSet = new HashSet<String>();
                        for (Set<String> eachSet : idSets) {
                            resultSet.addAll(eachSet);
                        }
                        return resultSet;
                    }
                }, Riak.getExecutionContext());
            }
        }, Riak.getExecutionContext()).andThen(new OnComplete<Set<String>>() {
            @Override
            public void onComplete(Throwable throwable, Set<String> strings) throws Throwable {
                idHolderfromTheBeginningMonitor.stop();
            }
        }, Riak.getExecutionContext());
    }

    /**
     * Returns an empty set when no holder exists for the date, or when the stored holder has no ids
     * field. Otherwise it returns the holder's own set.
     */
    public Set<String> grabLevel3SocialDNAAccountIdsForDateSync(LocalDate localDate, Token token) {
        JMonitor idHolderMonitor = JMonitorFactory.start("DB: Level3SocialDNAIdsHolderEntity.grabLevel3SocialDNAAccountIdsForDateSync");
        try {
            // The holder key comes from the date passed in, so each day's ids sit under their own
            // key.
            String holderId = AccountIdMapper.createLevel3SocialDNAIdsHolderIdFromDate(localDate);
            Level3SocialDNAIdsHolderEntity fetchedLevel3IdHolder = fetchByIdSync(holderId, token);

            if (fetchedLevel3IdHolder == null) {
                return new HashSet<String>();
            } else {
                return fetchedLevel3IdHolder.getAllIds() != null ? fetchedLevel3IdHolder.getAllIds() : new HashSet<String>();
            }
        } finally {
            idHolderMonitor.stop();
        }
    }

    /**
     * Async twin of the method above with the same result for a missing holder or a null set; the
     * set is returned as stored, not copied.
     */
    public Future<Set<String>> grabLevel3SocialDNAAccountIdsForDate(LocalDate localDate, Token token) {
        final JMonitor idHolderMonitor = JMonitorFactory.start("DB: Level3SocialDNAIdsHolderEntity.grabLevel3SocialDNAAccountIdsForDate");
        String holderId = AccountIdMapper.createLevel3SocialDNAIdsHolderIdFromDate(localDate);
        Future<Level3SocialDNAIdsHolderEntity> futureEntity = fetchById(holderId, token);

        return futureEntity.flatMap(new Mapper<Level3SocialDNAIdsHolderEntity, Future<Set<String>>>() {
            @Override
            public Future<Set<String>> apply(final Level3SocialDNAIdsHolderEntity fetchedLevel3IdHolder) {
                return Futures.future(new Callable<Set<String>>() {
                    @Override
                    public Set<String> call() throws Exception {
                        if (fetchedLevel3IdHolder == null) {
                            return new HashSet<String>();
                        } else {
                            return fetchedLevel3IdHolder.getAllIds() != null ? fetchedLevel3IdHolder.getAllIds() : new HashSet<String>();
                        }
                    }
                }, Riak.getExecutionContext());
            }
        }, Riak.getExecutionContext()).andThen(new OnComplete<Set<String>>() {
            @Override
            public void onComplete(Throwable throwable, Set<String> strings) throws Throwable {
                idHolderMonitor.stop();
            }
        }, Riak.getExecutionContext());
    }

}
