/*
 * Runs the same checks over four per-day id holders by reflection, taking each holder's method
 * stem from the table and adding Sync to reach the blocking variant. Ids are recorded for today
 * through static inform methods, holders for fixed dates are stored directly, and the grab methods
 * are then checked for single dates and for all dates. A second test writes conflicting holders to
 * check that siblings resolve to the union of their ids.
 */
package dna.data.entities.util;

import static dna.data.dao.StandInSupport.await;
import static org.junit.Assert.assertEquals;

import dna.data.dao.Riak;
import dna.data.dao.RiakCommon;
import dna.data.dao.StandInSupport;
import dna.play.util.identity.Token;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.joda.time.LocalDate;
import org.junit.BeforeClass;
import org.junit.Test;

import scala.concurrent.Future;

/** The four per-day id holders, called through their own methods by name (each holder names them its own way). */
public class IdsHoldersTest {

    private static final Token TOKEN = new Token("account-1");

    /** Each holder class with the stem of its inform, grab-for-date and grab-all methods. */
    private static final Object[][] HOLDERS = {
            { FacebookL2IdsHolderEntity.class, "informAboutNewAccount", "grabAccountIdsForDate", "grabAllAccountIdsFromTheBeginning" },
            { FacebookStateHistoryIdsHolderEntity.class, "informAboutNewAccount", "grabAccountIdsForDate",
                    "grabAllAccountIdsFromTheBeginning" },
            { FacebookViewHistoryEntity.class, "informAboutNewAccount", "grabAccountIdsForDate", "grabAllAccountIdsFromTheBeginning" },
            { Level3SocialDNAIdsHolderEntity.class, "informAboutNewLevel3SocialDNAAccount", "grabLevel3SocialDNAAccountIdsForDate",
                    "grabAllLevel3SocialDNAAccountIdsFromTheBeginning" } };

    @BeforeClass
    public static void initialize() throws Exception {
        StandInSupport.initializeRiak();
    }

    /**
     * Builds a holder through its (String, Set) constructor, where the id is the holder's date
     * key. A null ids array gives a null set rather than an empty one, and a bare null argument
     * arrives here as a null array.
     */
    private static Object holder(Class<?> holderClass, String holderId, String... ids) throws Exception {
        return holderClass.getConstructor(String.class, Set.class).newInstance(holderId, ids == null ? null : new HashSet<>(Arrays.asList(ids)));
    }

    private static Object call(Object target, Class<?> holderClass, String method, Object... args) throws Exception {
        // The method is chosen by name alone, so with overloads the first one getMethods returns
        // is used. A null target works only for static methods, and a scala Future result is
        // awaited so that both variants return a plain value.
        for (java.lang.reflect.Method each : holderClass.getMethods()) {
            if (each.getName().equals(method)) {
                Object result = each.invoke(target, args);
                return result instanceof Future ? await((Future<?>) result) : result;
            }
        }
        throw new NoSuchMethodException(method);
    }

    @Test
    public void idsAreRecordedByDayAndGatheredFromTheBeginning() throws Exception {
        for (Object[] row : HOLDERS) {
            Class<?> holderClass = (Class<?>) row[0];
            Object reader = holder(holderClass, null);
            // The inform methods are invoked with a null target, so they are static. One id comes
            // from the blocking variant and one from the future variant, both under today's date.
            call(null, holderClass, row[1] + "Sync", "today-sync", TOKEN);
            call(null, holderClass, (String) row[1], "today-async", TOKEN);
            // Holders stored directly under fixed date keys: two carry one id each, and the third
            // has a null id set, which must add nothing to the gathered results.
            RiakCommon.storeEntitySync(holder(holderClass, "2013-03-20", "first-day"), TOKEN);
            RiakCommon.storeEntitySync(holder(holderClass, "2019-07-01", "later-day"), TOKEN);
            RiakCommon.storeEntitySync(holder(holderClass, "2019-07-03", (String[]) null), TOKEN); // a holder without an id set

            Set<String> today = new HashSet<>(Arrays.asList("today-sync", "today-async"));
            assertEquals(holderClass.getSimpleName(), today, call(reader, holderClass, row[2] + "Sync", LocalDate.now(), TOKEN));
            assertEquals(today, call(reader, holderClass, (String) row[2], LocalDate.now(), TOKEN));
            assertEquals(Collections.singleton("later-day"), call(reader, holderClass, (String) row[2], new LocalDate(2019, 7, 1), TOKEN));
            // No holder is stored for 2019-07-02, so that date yields an empty set rather than
            // null.
            assertEquals(Collections.emptySet(), call(reader, holderClass, row[2] + "Sync", new LocalDate(2019, 7, 2), TOKEN));

            // Gathering from the beginning must unite the ids of every date, including the first
            // day 2013-03-20, and skip the holder whose set is null.
            Set<String> all = new HashSet<>(Arrays.asList("first-day", "later-day", "today-sync", "today-async"));
            assertEquals(all, call(reader, holderClass, row[3] + "Sync", TOKEN));
            assertEquals(all, call(reader, holderClass, (String) row[3], TOKEN));
        }
    }

    @Test
    public void siblingsOfSeveralWritersResolveToTheUnionOfTheirIds() throws Exception {
        for (Object[] row : HOLDERS) {
            Class<?> holderClass = (Class<?>) row[0];
            // three writers that did not see each other's holder, one of them without an id set
            for (String[] ids : new String[][] { { "from-first" }, { "from-second" }, null }) {
                // Each store goes through the raw bucket withoutFetch, so the three holders for
                // 2015-05-05 become siblings. Reading that date must merge them into the two ids,
                // with the null set adding nothing.
                Riak.pbcClient().fetchBucket(Riak.getFinalBucketName(holderClass)).lazyLoadBucketProperties().execute()
                        .store(holder(holderClass, "2015-05-05", ids)).withoutFetch().execute();
            }
            assertEquals(holderClass.getSimpleName(), new HashSet<>(Arrays.asList("from-first", "from-second")), call(holder(holderClass,
                    null), holderClass, row[2] + "Sync", new LocalDate(2015, 5, 5), TOKEN));
        }
    }
}
