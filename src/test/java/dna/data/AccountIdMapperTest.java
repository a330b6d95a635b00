/*
 * Pins the id formats AccountIdMapper produces: level-1 and level-2 ids are a prefix plus 64 hex
 * digits that depend only on the input, state and view ids extend the level-2 id, level-3 ids
 * change between calls, and holder ids are ISO dates.
 */
package dna.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.joda.time.LocalDate;
import org.junit.Test;

public class AccountIdMapperTest {

    @Test
    public void level1AndLevel2IdsArePrefixedHexDigestsOfTheirInput() {
        String level1 = AccountIdMapper.createLevel1AccountId("device-1");
        assertTrue(level1, level1.matches("BA[0-9a-f]{64}"));
        assertEquals(level1, AccountIdMapper.createLevel1AccountId("device-1"));
        assertNotEquals(level1, AccountIdMapper.createLevel1AccountId("device-2"));

        String facebook = AccountIdMapper.createLevel2FacebookAccountId("100001");
        String vkontakte = AccountIdMapper.createLevel2VkontakteAccountId("100001");
        assertTrue(facebook, facebook.matches("FB[0-9a-f]{64}"));
        // The Facebook and VKontakte ids for the same user id share the hex part and differ only
        // in their two-letter prefix.
        assertEquals("VK" + facebook.substring(2), vkontakte);
    }

    @Test
    public void stateViewAndLevel3IdsAreNewForEachCall() throws InterruptedException {
        String level2 = AccountIdMapper.createLevel2FacebookAccountId("100001");
        assertTrue(AccountIdMapper.createFacebookUserProfileStateId("100001").startsWith(level2));
        assertTrue(AccountIdMapper.createFacebookUserProfileViewId("100001").startsWith(level2));

        String level3 = AccountIdMapper.createLevel3SocialDNAAccountId(level2);
        assertTrue(level3, level3.matches("DNA[0-9a-f]{64}"));
        // The 2 ms pause lets the clock move between the two calls, which this inequality relies
        // on.
        Thread.sleep(2);
        assertNotEquals(level3, AccountIdMapper.createLevel3SocialDNAAccountId(level2));
    }

    @Test
    public void holderIdsAreTheIsoDateAndTodayForNoDate() {
        LocalDate date = new LocalDate(2013, 3, 20);
        String today = LocalDate.now().toString();
        assertEquals("2013-03-20", AccountIdMapper.createFacebookL2IdsHolderIdFromDate(date));
        assertEquals("2013-03-20", AccountIdMapper.createLevel3SocialDNAIdsHolderIdFromDate(date));
        // A null date falls back to today's ISO date, as does the no-argument level-2 holder id.
        assertEquals(today, AccountIdMapper.createFacebookStateHistoryIdsHolderIdFromDate(null));
        assertEquals(today, AccountIdMapper.createFacebookViewHistoryIdsHolderIdFromDate(null));
        assertEquals(today, AccountIdMapper.createFacebookL2IdsHolderId());
    }
}
