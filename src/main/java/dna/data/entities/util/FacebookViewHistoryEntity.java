/*
 * Stores account ids for view history in Riak, grouped into holder objects, each under a holder id
 * from AccountIdMapper. informAboutNewAccount and its Sync form fetch the current holder, add an
 * id or create the holder, and write it back. The grab methods read one day's holder, or every day
 * from Constants.BEGINNING_LOCAL_DATE through today, and union the ids. Blocking and Future-based
 * forms sit side by side, and a JMonitor times each call and is stopped on success or failure.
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
 * Siblings are allowed on concurrent writes. FacebookViewHistoryEntityConflictResolver combines
 * them by set union.
 */
@RiakEntity(bucketName = FacebookViewHistoryEntity.BUCKET_NAME, allowSiblings = true)
public class FacebookViewHistoryEntity {

    public static final String BUCKET_NAME = "ids.holder.facebook.view.history";
    /**
     * Serialized and used as the Riak key. Being final, it fixes the holder's key for its whole
     * life.
     */
    @JsonProperty
    @RiakKey
    private final String holderId;
    /**
     * May be null after deserialization or construction. Every reader here maps null to an empty
     * set.
     */
    @JsonProperty
    private Set<String> allIds;

    /**
     * Jackson's creator for stored JSON. It keeps the passed set itself, not a copy.
     */
    @JsonCreator
    public FacebookViewHistoryEntity (@JsonProperty("holderId") String holderId,
                                                 @JsonProperty("allIds") Set<String> allIds) {
        this.holderId = holderId;
        this.allIds = allIds;
    }

    public Set<String> getAllIds () {
        return allIds;
    }

    /**
     * Makes the set on first use when it is null. Adding an id already present changes nothing.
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
     * Private wrappers that pass this class to RiakCommon. The Sync variants block, and the others
     * return Futures.
     */
    private static Future<FacebookViewHistoryEntity> fetchById (String holderId, Token token) {
        return RiakCommon.fetchEntityById(holderId, FacebookViewHistoryEntity.class, token);
    }

    private static FacebookViewHistoryEntity fetchByIdSync (String holderId, Token token) {
        return RiakCommon.fetchEntityByIdSync(holderId, FacebookViewHistoryEntity.class, token);
    }

    private static Future<Void> store (FacebookViewHistoryEntity holderEntity, Token token) {
        return RiakCommon.storeEntity(holderEntity, token);
    }

    private static void storeSync (FacebookViewHistoryEntity holderEntity, Token token) {
        RiakCommon.storeEntitySync(holderEntity, token);
    }

    /**
     * Fetch, modify and store in one chain. The Future returned completes when the store does and
     * fails if either the fetch or the store fails.
     */
    public static Future<Void> informAboutNewAccount (final String accountId, final Token token) {
        final String currentId = AccountIdMapper.createFacebookViewHistoryIdsHolderId();
        final JMonitor idHolderMonitor = JMonitorFactory.start("DB: FacebookViewHistoryEntity.informAboutNewAccount");
        Future<FacebookViewHistoryEntity> currentHolderFuture = fetchById(currentId, token);
        Future<Void> informFuture = currentHolderFuture.flatMap(new Mapper<FacebookViewHistoryEntity, Future<Void>>() {
            @Override
            public Future<Void> apply (FacebookViewHistoryEntity fetchedHolder) {
                // An existing holder keeps its ids, and the account id is added before the whole
                // set is stored again.
                if (fetchedHolder != null) {
                    fetchedHolder.addId(accountId);
                    return store(fetchedHolder, token);
                } else {
                    // With no stored holder, a fresh one is built under currentId containing only
                    // this account id.
                    Set<String> newSet = new HashSet<>();
                    newSet.add(accountId);
                    FacebookViewHistoryEntity newOneHolder = new FacebookViewHistoryEntity(currentId, newSet);
                    return store(newOneHolder, token);
                }
            }
        }, Riak.getExecutionContext());
        // The monitor stops whatever the outcome, and the returned Future keeps informFuture's
        // result or error.
        return informFuture.andThen(new OnComplete<Void>() {
            @Override
            public void onComplete (Throwable throwable, Void aVoid) throws Throwable {
                idHolderMonitor.stop();
            }
        }, Riak.getExecutionContext());
    }

    /**
     * Blocking version of the same steps. The finally block ensures the monitor stops when the
     * fetch or the store throws.
     */
    public static void informAboutNewAccountSync (String accountId, Token token) {
        String currentId = AccountIdMapper.createFacebookViewHistoryIdsHolderId();
        final JMonitor idHolderMonitor = JMonitorFactory.start("DB: FacebookViewHistoryEntity.informAboutNewAccountSync");
        try {
            FacebookViewHistoryEntity currentHolder = fetchByIdSync(currentId, token);
            if (currentHolder != null) {
                currentHolder.addId(accountId);
            } else {
                Set<String> newSet = new HashSet<>();
                newSet.add(accountId);
                currentHolder = new FacebookViewHistoryEntity(currentId, newSet);
            }
            storeSync(currentHolder, token);
        } finally {
            idHolderMonitor.stop();
        }
    }

    /**
     * Blocking walk over each day, unioning one holder per day. A beginning date two days back
     * gives two reads in the loop plus one for today.
     */
    public Set<String> grabAllAccountIdsFromTheBeginningSync (Token token) {
        final JMonitor idHolderfromTheBeginningMonitor = JMonitorFactory.start(
                "DB: FacebookViewHistoryEntity.grabAllAccountIdsFromTheBeginningSync");
        try {
            LocalDate today = LocalDate.now();
            LocalDate tmpStartDate = LocalDate.parse(Constants.BEGINNING_LOCAL_DATE.asString());
            Set<String> finalResultSet = new HashSet<>();
            // Compares midnight dates, so today is never read inside the loop. It is read once
            // below, even when the beginning date is not before today.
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
     * Starts every per-day fetch at once, then waits for them all together.
     */
    public Future<Set<String>> grabAllAccountIdsFromTheBeginning (final Token token) {
        final JMonitor idHolderfromTheBeginningMonitor = JMonitorFactory.start(
                "DB: FacebookViewHistoryEntity.grabAllAccountIdsFromTheBeginning");
        LocalDate today = LocalDate.now();
        LocalDate tmpStartDate = LocalDate.parse(Constants.BEGINNING_LOCAL_DATE.asString());
        List<Future<Set<String>>> listOfFutures = new ArrayList<>();
        while (tmpStartDate.toDate().before(today.toDate())) {
            listOfFutures.add(grabAccountIdsForDate(tmpStartDate, token));
            tmpStartDate = tmpStartDate.plusDays(1);
        }
        listOfFutures.add(grabAccountIdsForDate(today, token));
        // One failed day makes the whole sequence fail. Set order is irrelevant because the sets
        // are only merged.
        Future<Iterable<Set<String>>> resultFuture = Futures.sequence(listOfFutures, Riak.getExecutionContext());
        return resultFuture.flatMap(new Mapper<Iterable<Set<String>>, Future<Set<String>>>() {
            @Override
            public Future<Set<String>> apply (final Iterable<Set<String>> idSets) {
                // The union is computed as a separate task on the Riak execution context.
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
                    // Runs after success or failure, so the overall monitor is always stopped.
                    @Override
                    public void onComplete (Throwable throwable, Set<String> strings) throws Throwable {
                        idHolderfromTheBeginningMonitor.stop();
                    }
                }, Riak.getExecutionContext());
    }

    /**
     * A missing holder, or a stored holder with a null allIds, gives an empty set.
     */
    public Set<String> grabAccountIdsForDateSync (LocalDate localDate, Token token) {
        final JMonitor idHolderMonitor = JMonitorFactory.start("DB: FacebookViewHistoryEntity.grabAccountIdsForDateSync");
        // The holder id depends only on the given date.
        String holderId = AccountIdMapper.createFacebookViewHistoryIdsHolderIdFromDate(localDate);
        try {
            FacebookViewHistoryEntity entity = fetchByIdSync(holderId, token);
            if (entity == null) {
                return new HashSet<>();
            } else {
                // Hands back the holder's own set; no copy is made.
                return entity.getAllIds() != null ? entity.getAllIds() : new HashSet<>();
            }
        } finally {
            idHolderMonitor.stop();
        }
    }

    /**
     * Non-blocking version of grabAccountIdsForDateSync. The monitor covers the fetch and the
     * mapping, and andThen stops it.
     */
    public Future<Set<String>> grabAccountIdsForDate (LocalDate localDate, Token token) {
        final JMonitor idHolderMonitor = JMonitorFactory.start("DB: FacebookViewHistoryEntity.grabAccountIdsForDate");
        String holderId = AccountIdMapper.createFacebookViewHistoryIdsHolderIdFromDate(localDate);
        return fetchById(holderId, token).
                flatMap(new Mapper<FacebookViewHistoryEntity, Future<Set<String>>>() {
                    @Override
                    public Future<Set<String>> apply (final FacebookViewHistoryEntity entity) {
                        return Futures.future(new Callable<Set<String>>() {
                            @Override
                            public Set<String> call () throws Exception {
                                // A missing holder becomes an empty set, as in the blocking form.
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
