/*
 * Keeps, in Riak, sets of account ids grouped into holder objects, each stored under a holder id
 * from AccountIdMapper. The inform methods fetch the holder whose id AccountIdMapper currently
 * supplies, add one account id (or create the holder if none exists) and store it back. The grab
 * methods map a date to a holder id and read that holder's ids, or walk every day from
 * Constants.BEGINNING_LOCAL_DATE through today and union the per-day sets. Each public operation
 * comes in a blocking and a Future-based form, and each is timed by a JMonitor that is stopped
 * whether the work succeeds or fails.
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
 * allowSiblings lets concurrent writes to one key be kept side by side.
 * FacebookStateHistoryIdsHolderEntityConflictResolver merges such siblings by uniting their id
 * sets.
 */
@RiakEntity(bucketName = FacebookStateHistoryIdsHolderEntity.BUCKET_NAME, allowSiblings = true)
public class FacebookStateHistoryIdsHolderEntity {

    public static final String BUCKET_NAME = "ids.holder.facebook.state.history";
    /**
     * Serialized to JSON and also used as the Riak key of the stored object. It is final, so a
     * holder never moves to another key.
     */
    @JsonProperty
    @RiakKey
    private final String holderId;
    /**
     * Can be null when the stored JSON or the constructor gave none. Readers treat null as an
     * empty set, and addId creates the set on first use.
     */
    @JsonProperty
    private Set<String> allIds;

    /**
     * Used by Jackson when reading stored JSON. The given set is kept as passed, without a copy.
     */
    @JsonCreator
    public FacebookStateHistoryIdsHolderEntity (@JsonProperty("holderId") String holderId,
                                                 @JsonProperty("allIds") Set<String> allIds) {
        this.holderId = holderId;
        this.allIds = allIds;
    }

    public Set<String> getAllIds () {
        return allIds;
    }

    /**
     * Creates the set lazily so that holders read with a null allIds can still take ids. A
     * repeated id leaves the HashSet unchanged.
     */
    public void addId (String id) {
        if (this.allIds == null) {
            this.allIds = new HashSet<>();
        }
        this.allIds.add(id);
    }

    public String getHolderId () {
        return holderId;
    }

    /**
     * These private helpers bind RiakCommon's generic fetch and store to this class. The plain
     * pair returns Futures and the Sync pair blocks the caller.
     */
    private static Future<FacebookStateHistoryIdsHolderEntity> fetchById (String holderId, Token token) {
        return RiakCommon.fetchEntityById(holderId, FacebookStateHistoryIdsHolderEntity.class, token);
    }

    private static FacebookStateHistoryIdsHolderEntity fetchByIdSync (String holderId, Token token) {
        return RiakCommon.fetchEntityByIdSync(holderId, FacebookStateHistoryIdsHolderEntity.class, token);
    }

    private static Future<Void> store (FacebookStateHistoryIdsHolderEntity holderEntity, Token token) {
        return RiakCommon.storeEntity(holderEntity, token);
    }

    private static void storeSync (FacebookStateHistoryIdsHolderEntity holderEntity, Token token) {
        RiakCommon.storeEntitySync(holderEntity, token);
    }

    /**
     * Does a read-modify-write of one holder. It fetches the holder for the current id, then adds
     * the account id and stores the whole set back. The returned Future completes once the store
     * finishes.
     */
    public static Future<Void> informAboutNewAccount (final String accountId, final Token token) {
        final String currentId = AccountIdMapper.createFacebookStateHistoryIdsHolderId();
        final JMonitor idHolderMonitor = JMonitorFactory.start("DB: FacebookStateHistoryIdsHolderEntity.informAboutNewAccount");
        Future<FacebookStateHistoryIdsHolderEntity> currentHolderFuture = fetchById(currentId, token);
        Future<Void> informFuture = currentHolderFuture.flatMap(new Mapper<FacebookStateHistoryIdsHolderEntity, Future<Void>>() {
            @Override
            public Future<Void> apply (FacebookStateHistoryIdsHolderEntity fetchedHolder) {
                // A fetched holder keeps its earlier ids, and the new id is added to them before
                // the full set is written.
                if (fetchedHolder != null) {
                    fetchedHolder.addId(accountId);
                    return store(fetchedHolder, token);
                } else {
                    // No holder exists yet under currentId, so one is created holding just this
                    // account id.
                    Set<String> newSet = new HashSet<>();
                    newSet.add(accountId);
                    FacebookStateHistoryIdsHolderEntity newOneHolder = new FacebookStateHistoryIdsHolderEntity(currentId, newSet);
                    return store(newOneHolder, token);
                }
            }
        }, Riak.getExecutionContext());
        // andThen runs its callback on success and on failure alike. The Future it returns has the
        // same outcome as informFuture, so callers still see any store error.
        return informFuture.andThen(new OnComplete<Void>() {
            @Override
            public void onComplete (Throwable throwable, Void aVoid) throws Throwable {
                idHolderMonitor.stop();
            }
        }, Riak.getExecutionContext());
    }

    /**
     * Blocking form of informAboutNewAccount with the same fetch, add or create, and store steps.
     * The finally block stops the monitor even when the fetch or the store throws.
     */
    public static void informAboutNewAccountSync (String accountId, Token token) {
        String currentId = AccountIdMapper.createFacebookStateHistoryIdsHolderId();
        final JMonitor idHolderMonitor = JMonitorFactory.start("DB: FacebookStateHistoryIdsHolderEntity.informAboutNewAccountSync");
        try {
            FacebookStateHistoryIdsHolderEntity currentHolder = fetchByIdSync(currentId, token);
            if (currentHolder != null) {
                currentHolder.addId(accountId);
            } else {
                Set<String> newSet = new HashSet<>();
                newSet.add(accountId);
                currentHolder = new FacebookStateHistoryIdsHolderEntity(currentId, newSet);
            }
            storeSync(currentHolder, token);
        } finally {
            idHolderMonitor.stop();
        }
    }

    /**
     * Reads one holder per day, one after another, and unions the results. For example, if the
     * beginning date is three days before today, the loop reads those three days and the line
     * after it reads today, for four fetches in all.
     */
    public Set<String> grabAllAccountIdsFromTheBeginningSync (Token token) {
        final JMonitor idHolderfromTheBeginningMonitor = JMonitorFactory.start(
                "DB: FacebookStateHistoryIdsHolderEntity.grabAllAccountIdsFromTheBeginningSync");
        try {
            LocalDate today = LocalDate.now();
            LocalDate tmpStartDate = LocalDate.parse(Constants.BEGINNING_LOCAL_DATE.asString());
            Set<String> finalResultSet = new HashSet<>();
            // toDate() gives midnight of each day, so the loop stops before today. If the
            // beginning date is today or later, the loop body never runs and only today is read.
            while (tmpStartDate.toDate().before(today.toDate())) {
                finalResultSet.addAll(grabAccountIdsForDateSync(tmpStartDate, token));
                tmpStartDate = tmpStartDate.plusDays(1);
            }
            finalResultSet.addAll(grabAccountIdsForDateSync(today, token));
            return finalResultSet;
        } finally {
            idHolderfromTheBeginningMonitor.stop();
        }
    }

    /**
     * Async form of the walk from the beginning date. All per-day fetches are started inside the
     * loop before any result is awaited.
     */
    public Future<Set<String>> grabAllAccountIdsFromTheBeginning (final Token token) {
        final JMonitor idHolderfromTheBeginningMonitor = JMonitorFactory.start(
                "DB: FacebookStateHistoryIdsHolderEntity.grabAllAccountIdsFromTheBeginning");
        LocalDate today = LocalDate.now();
        LocalDate tmpStartDate = LocalDate.parse(Constants.BEGINNING_LOCAL_DATE.asString());
        List<Future<Set<String>>> listOfFutures = new ArrayList<>();
        while (tmpStartDate.toDate().before(today.toDate())) {
            listOfFutures.add(grabAccountIdsForDate(tmpStartDate, token));
            tmpStartDate = tmpStartDate.plusDays(1);
        }
        listOfFutures.add(grabAccountIdsForDate(today, token));
        // Futures.sequence fails as a whole if any single day's fetch fails. The order of the sets
        // does not matter, because they are only unioned.
        Future<Iterable<Set<String>>> resultFuture = Futures.sequence(listOfFutures, Riak.getExecutionContext());
        return resultFuture.flatMap(new Mapper<Iterable<Set<String>>, Future<Set<String>>>() {
            @Override
            public Future<Set<String>> apply (final Iterable<Set<String>> idSets) {
                // Runs the union on the Riak execution context instead of in the thread that
                // completes the sequence.
                return Futures.future(new Callable<Set<String>>() {
                    @Override
                    public Set<String> call () throws Exception {
                        Set<String> resultSet = new HashSet<String>();
                        for (Set<String> eachSet : idSets) {
                            resultSet.addAll(eachSet);
                        }
                        return resultSet;
                    }
                }, Riak.getExecutionContext());
            }
        }, Riak.getExecutionContext()).
                andThen(new OnComplete<Set<String>>() {
                    // Stops the overall monitor once the merged result or a failure is known. Each
                    // per-day call also stops its own monitor.
                    @Override
                    public void onComplete (Throwable throwable, Set<String> strings) throws Throwable {
                        idHolderfromTheBeginningMonitor.stop();
                    }
                }, Riak.getExecutionContext());
    }

    /**
     * A missing holder, or an existing holder whose allIds is null, gives an empty set.
     */
    public Set<String> grabAccountIdsForDateSync (LocalDate localDate, Token token) {
        final JMonitor idHolderMonitor = JMonitorFactory.start("DB: FacebookStateHistoryIdsHolderEntity.grabAccountIdsForDateSync");
        // The holder to read is derived from the date alone, so every call for the same day reads
        // the same key.
        String holderId = AccountIdMapper.createFacebookStateHistoryIdsHolderIdFromDate(localDate);
        try {
            FacebookStateHistoryIdsHolderEntity entity = fetchByIdSync(holderId, token);
            if (entity == null) {
                return new HashSet<>();
            } else {
                // Returns the fetched holder's own set rather than a copy.
                return entity.getAllIds() != null ? entity.getAllIds() : new HashSet<>();
            }
        } finally {
            idHolderMonitor.stop();
        }
    }

    /**
     * Async counterpart of grabAccountIdsForDateSync. The monitor spans both the fetch and the
     * null handling, and it is stopped in andThen.
     */
    public Future<Set<String>> grabAccountIdsForDate (LocalDate localDate, Token token) {
        final JMonitor idHolderMonitor = JMonitorFactory.start("DB: FacebookStateHistoryIdsHolderEntity.grabAccountIdsForDate");
        String holderId = AccountIdMapper.createFacebookStateHistoryIdsHolderIdFromDate(localDate);
        return fetchById(holderId, token).
                flatMap(new Mapper<FacebookStateHistoryIdsHolderEntity, Future<Set<String>>>() {
                    @Override
                    public Future<Set<String>> apply (final FacebookStateHistoryIdsHolderEntity entity) {
                        return Futures.future(new Callable<Set<String>>() {
                            @Override
                            public Set<String> call () throws Exception {
                                // The same rule as the blocking form: a missing holder or a null
                                // allIds gives a new empty set.
                                if (entity == null) {
                                    return new HashSet<>();
                                }
                                return entity.getAllIds() != null ? entity.getAllIds() : new HashSet<>();
                            }
                        }, Riak.getExecutionContext());
                    }
                }, Riak.getExecutionContext())
                        .andThen(new OnComplete<Set<String>>() {
                            @Override
                            public void onComplete (Throwable throwable, Set<String> strings) throws Throwable {
                                idHolderMonitor.stop();
                            }
                        }, Riak.getExecutionContext());
    }

}
