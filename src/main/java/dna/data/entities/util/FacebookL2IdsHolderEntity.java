/*
 * Keeps sets of Facebook level-2 account ids in a Riak bucket that allows siblings. Writers call
 * informAboutNewAccount or its Sync twin, which fetch the holder under the key from
 * AccountIdMapper.createFacebookL2IdsHolderId, add the id, or create a one-element holder when the
 * fetch yields null, and then store it. Readers derive one holder key per calendar day, from the
 * configured beginning date through today, and union the sets they find. The inform and grab
 * methods each time their work with a JMonitor that is stopped on success and on failure.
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
 * This class is just a collection of all created Facebook L2 account ids
 * It is done, so one can easily obtain full account list
 * <p/>
 * It allows to grab full L2 accounts list
 */
@RiakEntity(bucketName = FacebookL2IdsHolderEntity.BUCKET_NAME, allowSiblings = true)
public class FacebookL2IdsHolderEntity {

    public final static String BUCKET_NAME = "ids.holder.level2facebook.account";

    /**
     * Riak key; the read methods build it for each day through
     * AccountIdMapper.createFacebookL2IdsHolderIdFromDate.
     */
    @JsonProperty
    @RiakKey
    private final String holderId;

    /**
     * May be null for a holder read from JSON that has no ids; addId, the readers and the conflict
     * resolver all treat null as empty.
     */
    @JsonProperty
    private Set<String> allIds;


    //*+++++++++++++++++++++ CONSTRUCTORS +++++++++++++++++++
    @JsonCreator
    public FacebookL2IdsHolderEntity(@JsonProperty("holderId") String holderId,
                                     @JsonProperty("allIds") Set<String> allIds) {
        // Keeps the given set itself rather than a copy, so later changes to the caller's set show
        // up in this holder.
        this.holderId = holderId;
        this.allIds = allIds;
    }


    //*+++++++++++++++++++++ GETTER/SETTER +++++++++++++++++++++++++
    public Set<String> getAllIds() {
        return allIds;
    }

    public void addId(String id) {
        // Creates the set on first use for holders built with null; adding an id that is already
        // present changes nothing.
        if (allIds == null) allIds = new HashSet<String>();
        allIds.add(id);
    }

    public String getHolderId() {
        return holderId;
    }

    // *++++++++++++++++++++++ ENTITY OPERATIONS ++++++++++++++++++++++++
    // allowed only inside this context
    private static Future<FacebookL2IdsHolderEntity> fetchById(String holderId, final Token token) {
        return RiakCommon.fetchEntityById(holderId, FacebookL2IdsHolderEntity.class, token);
    }

    private static FacebookL2IdsHolderEntity fetchByIdSync(String holderId, final Token token) {
        return RiakCommon.fetchEntityByIdSync(holderId, FacebookL2IdsHolderEntity.class, token);
    }

    // allowed only inside this context
    private static Future<Void> store(FacebookL2IdsHolderEntity holderEntity, final Token token) {
        return RiakCommon.storeEntity(holderEntity, token);
    }

    // allows only inside this context
    private static void storeSync(FacebookL2IdsHolderEntity holderEntity, final Token token) {
        RiakCommon.storeEntitySync(holderEntity, token);
    }

    public static Future<Void> informAboutNewAccount(final String accountId, final Token token) {
        final String currentId = AccountIdMapper.createFacebookL2IdsHolderId();
        final JMonitor idHolderMonitor = JMonitorFactory.start("DB: FacebookL2IdsHolderEntity.informAboutNewAccount");

        // Read-modify-write: the holder is fetched, changed in memory and written back. Two
        // callers doing this at once can start from the same holder, and because siblings are
        // allowed on this bucket Riak can keep both writes as siblings, which
        // FacebookL2IdsHolderEntityConflictResolver merges by union.
        Future<FacebookL2IdsHolderEntity> currentHolderFuture = fetchById(currentId, token);

        Future<Void> informFuture = currentHolderFuture.flatMap(new Mapper<FacebookL2IdsHolderEntity, Future<Void>>() {
            public Future<Void> apply(FacebookL2IdsHolderEntity fetchedHolder) {
                // A null fetch result is taken to mean that no holder exists under this key yet,
                // so a new holder containing just this id is written.
                if (fetchedHolder != null) {
                    fetchedHolder.addId(accountId);
                    return store(fetchedHolder, token);
                } else {
                    Set<String> newSet = new HashSet<String>();
                    newSet.add(accountId);
                    FacebookL2IdsHolderEntity newOneHolder = new FacebookL2IdsHolderEntity(currentId, newSet);
                    return store(newOneHolder, token);
                }
            }
        }, Riak.getExecutionContext());

        // Stops the monitor once the write finishes or any step fails; a failed fetch skips the
        // store and fails the returned future.
        return informFuture.andThen(new OnComplete<Void>() {
            public void onComplete(Throwable throwable, Void aVoid) throws Throwable {
                idHolderMonitor.stop();
            }
        }, Riak.getExecutionContext());

    }

    public static void informAboutNewAccountSync(final String accountId, final Token token) {
        final String currentId = AccountIdMapper.createFacebookL2IdsHolderId();

        final JMonitor idHolderMonitor = JMonitorFactory.start("DB: FacebookL2IdsHolderEntity.informAboutNewAccountSync");
        try {
            // Same fetch, add and store steps as the async method, but blocking; exceptions from
            // the fetch or the store reach the caller after the finally block stops the monitor.
            FacebookL2IdsHolderEntity currentHolder = fetchByIdSync(currentId, token);
            if (currentHolder != null) {
                currentHolder.addId(accountId);
            } else {
                Set<String> newSet = new HashSet<String>();
                newSet.add(accountId);
                currentHolder = new FacebookL2IdsHolderEntity(currentId, newSet);
            }

            storeSync(currentHolder, token);
        } finally {
            idHolderMonitor.stop();
        }
    }

    //Go to holder every time since the beginning and grab data from there
    public Set<String> grabAllAccountIdsFromTheBeginningSync(Token token) {
        // Reads no fields of this instance, so any holder object can serve as the receiver; the
        // scan is sequential, one blocking fetch per day.
        final JMonitor idHolderfromTheBeginningMonitor = JMonitorFactory.start("DB: FacebookL2IdsHolderEntity.grabAllAccountIdsFromTheBeginningSync");
        try {
            LocalDate today = LocalDate.now();
            // LocalDate.parse needs ISO year-month-day text and throws on anything else.
            LocalDate tmpStartDate = LocalDate.parse(Constants.BEGINNING_LOCAL_DATE.asString());
            Set<String> finalResultSet = new HashSet<String>();
            // Visits each day from the beginning date up to but not including today, and today is
            // fetched once after the loop: a beginning date three days back reads four holders,
            // while a beginning date of today or later reads only today's holder.
            while (tmpStartDate.toDate().before(today.toDate())) {
                // addAll copies the ids into the fresh result set, so the holders' own sets are
                // not changed here.
                finalResultSet.addAll(grabAccountIdsForDateSync(tmpStartDate, token));
                tmpStartDate = tmpStartDate.plusDays(1);
            }
            //if the day up to today didn't have time to finish, then grab these
            finalResultSet.addAll(grabAccountIdsForDateSync(today, token));

            return finalResultSet;
        } finally {
            idHolderfromTheBeginningMonitor.stop();
        }
    }

    //Go to holder every time since the beginning and grab data from there
    public Future<Set<String>> grabAllAccountIdsFromTheBeginning(Token token) {
        final JMonitor idHolderfromTheBeginningMonitor = JMonitorFactory.start("DB: FacebookL2IdsHolderEntity.grabAllAccountIdsFromTheBeginning");
        LocalDate today = LocalDate.now();
        LocalDate tmpStartDate = LocalDate.parse(Constants.BEGINNING_LOCAL_DATE.asString());

        List<Future<Set<String>>> listOfFutures = new ArrayList<Future<Set<String>>>();
        // Starts one fetch per day without waiting, so all days are requested concurrently,
        // covering the same days as the sync version.
        while (tmpStartDate.toDate().before(today.toDate())) {
            listOfFutures.add(grabAccountIdsForDate(tmpStartDate, token));
            tmpStartDate = tmpStartDate.plusDays(1);
        }
        //if the day up to today didn't have time to finish, then grab these
        listOfFutures.add(grabAccountIdsForDate(today, token));

        // Futures.sequence completes when every per-day future has completed and fails if any one
        // fails, so a single unreadable day fails the whole result.
        Future<Iterable<Set<String>>> resultFuture = Futures.sequence(listOfFutures, Riak.getExecutionContext());
        return resultFuture.flatMap(new Mapper<Iterable<Set<String>>, Future<Set<String>>>() {
            public Future<Set<String>> apply(final Iterable<Set<String>> idSets) {
                // The union is built in a further future on the Riak execution context; ids that
                // appear on several days collapse to one entry in the HashSet.
                return Futures.future(new Callable<Set<String>>() {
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
            public void onComplete(Throwable throwable, Set<String> strings) throws Throwable {
                idHolderfromTheBeginningMonitor.stop();
            }
        }, Riak.getExecutionContext());

    }

    /**
     * Returns an empty set when no holder exists for that day or the holder has no id set;
     * otherwise it returns the holder's own set.
     */
    public Set<String> grabAccountIdsForDateSync(LocalDate localDate, Token token) {
        final JMonitor idHolderMonitor = JMonitorFactory.start("DB: FacebookL2IdsHolderEntity.grabAccountIdsForDateSync");

        // The holder key depends only on the date passed in.
        String holderId = AccountIdMapper.createFacebookL2IdsHolderIdFromDate(localDate);
        try {
            FacebookL2IdsHolderEntity facebookL2IdsHolderEntity = fetchByIdSync(holderId, token);
            if (facebookL2IdsHolderEntity == null) return new HashSet<String>();
            return facebookL2IdsHolderEntity.getAllIds() != null ? facebookL2IdsHolderEntity.getAllIds() : new HashSet<String>();
        } finally {
            idHolderMonitor.stop();
        }
    }

    /**
     * Async per-day lookup that follows the same empty-set rule as the sync version.
     */
    public Future<Set<String>> grabAccountIdsForDate(LocalDate localDate, Token token) {
        // The monitor is per day, so a full scan through grabAllAccountIdsFromTheBeginning starts
        // one of these for every day in addition to its own.
        final JMonitor idHolderMonitor = JMonitorFactory.start("DB: FacebookL2IdsHolderEntity.grabAccountIdsForDate");

        String holderId = AccountIdMapper.createFacebookL2IdsHolderIdFromDate(localDate);
        return fetchById(holderId, token).flatMap(new Mapper<FacebookL2IdsHolderEntity, Future<Set<String>>>() {
            public Future<Set<String>> apply(final FacebookL2IdsHolderEntity facebookL2IdsHolderEntity) {
                return Futures.future(new Callable<Set<String>>() {
                    public Set<String> call() throws Exception {
                        if (facebookL2IdsHolderEntity == null) return new HashSet<String>();
                        return facebookL2IdsHolderEntity.getAllIds() != null ? facebookL2IdsHolderEntity.getAllIds() : new HashSet<String>();
                    }
                }, Riak.getExecutionContext());
            }
        }, Riak.getExecutionContext()).andThen(new OnComplete<Set<String>>() {
            public void onComplete(Throwable throwable, Set<String> strings) throws Throwable {
                idHolderMonitor.stop();
            }
        }, Riak.getExecutionContext());

    }

}
