/*
 * Exercises RiakCommon against a Riak initialized once for the class under a freshly generated
 * database name. All tests share that database, so each uses its own keys ("view-stored",
 * "view-async", "device-linked"). The later reads of "view-stored" pass a null class or token, and
 * those return null whatever is stored. The tests cover sync and async store and fetch, what null
 * or empty arguments do, a level-1 round trip, and link walks grouped by key prefix.
 */
package dna.data.dao;

import static dna.data.dao.StandInSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dna.data.AccountIdMapper;
import dna.data.entities.Level1AccountEntity;
import dna.data.entities.Level3SocialDNAAccountEntity;
import dna.data.entities.fb.FacebookUserProfileViewEntity;
import dna.data.entities.fb.Level2FacebookAccountEntity;
import dna.data.vo.common.AchievementsVO;
import dna.data.vo.common.ContextVO;
import dna.play.util.Constants;
import dna.play.util.identity.Token;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class RiakCommonTest {

    /**
     * The token only names the actor; its id need not match any stored account.
     */
    private static final Token TOKEN = new Token("account-1");

    @BeforeClass
    public static void initialize() throws Exception {
        StandInSupport.initializeRiak();
    }

    /**
     * The view's level-2 id is derived from the Facebook id, and its MAIN context holds score 40,
     * so fetched copies can be checked field by field.
     */
    private static FacebookUserProfileViewEntity view(String facebookId) {
        Map<String, ContextVO> contexts = new HashMap<>();
        contexts.put("MAIN", new ContextVO("MAIN", "defaultRank", 40));
        return new FacebookUserProfileViewEntity("view-" + facebookId, facebookId, AccountIdMapper.createLevel2FacebookAccountId(
                facebookId), "state-" + facebookId, "Anna", "female", "en_US", "http://p/1.jpg", "anna@example.org",
                new AchievementsVO("FB", contexts), null, null);
    }

    @Test
    public void anEntityIsStoredAndFetchedByItsKey() throws Exception {
        FacebookUserProfileViewEntity view = view("stored");
        RiakCommon.storeEntitySync(view, TOKEN);
        FacebookUserProfileViewEntity fetched = RiakCommon.fetchEntityByIdSync("view-stored", FacebookUserProfileViewEntity.class, TOKEN);
        assertEquals("anna@example.org", fetched.getEmail());
        assertEquals(40, fetched.getNetworkAchievements().getContextByName("MAIN").getScore());

        await(RiakCommon.storeEntity(view("async"), TOKEN));
        assertEquals("Anna", await(RiakCommon.fetchEntityById("view-async", FacebookUserProfileViewEntity.class, TOKEN)).getName());
        // An unknown key yields null rather than an exception.
        assertNull(RiakCommon.fetchEntityByIdSync("view-unknown", FacebookUserProfileViewEntity.class, TOKEN));
    }

    @Test
    public void missingArgumentsGiveNullOrDoNothing() throws Exception {
        // A null entity and a null token are both ignored without throwing; the next assertion
        // shows the null-token call wrote nothing.
        RiakCommon.storeEntitySync(null, TOKEN);
        RiakCommon.storeEntitySync(view("no-token"), null);
        assertNull(RiakCommon.fetchEntityByIdSync("view-no-token", FacebookUserProfileViewEntity.class, TOKEN));
        assertNull(RiakCommon.fetchEntityByIdSync(null, FacebookUserProfileViewEntity.class, TOKEN));
        // A null or empty id, a null class and a null token all give null instead of throwing.
        assertNull(RiakCommon.fetchEntityByIdSync("", FacebookUserProfileViewEntity.class, TOKEN));
        assertNull(RiakCommon.fetchEntityByIdSync("view-stored", null, TOKEN));
        assertNull(RiakCommon.fetchEntityByIdSync("view-stored", FacebookUserProfileViewEntity.class, null));
        // With a null entity class the walk returns an empty map, and addLinkTo with a null target
        // class completes with null.
        assertTrue(RiakCommon.linkWalkSync("DNA1", null, null, null, TOKEN).isEmpty());
        assertNull(await(RiakCommon.addLinkTo("DNA1", Level3SocialDNAAccountEntity.class, null, "BA1", "tag", TOKEN)));
    }

    @Test
    public void aLevel1AccountIsStoredAndFetched() throws Exception {
        String id = AccountIdMapper.createLevel1AccountId("device-1");
        Level1AccountEntity.storeSync(new Level1AccountEntity(id, "DNA1"), TOKEN);
        assertEquals("DNA1", Level1AccountEntity.fetchByIdSync(id, TOKEN).getLevel3SocialDNAAccountId());

        String other = AccountIdMapper.createLevel1AccountId("device-2");
        // A level-1 account may be stored with a null level-3 id.
        await(Level1AccountEntity.store(new Level1AccountEntity(other, null), TOKEN));
        assertEquals(other, await(Level1AccountEntity.fetchById(other, TOKEN)).getAccountId());
    }

    @Test
    public void linksAreWalkedAndGroupedByKeyPrefix() throws Exception {
        FacebookUserProfileViewEntity view = view("linked");
        // The level-2 and level-3 accounts are built from the same view, which links them without
        // any explicit addLinkTo; only the level-1 link is added by hand.
        Level2FacebookAccountEntity level2 = new Level2FacebookAccountEntity(view, "t", "3600");
        Level2FacebookAccountEntity.storeSync(level2, TOKEN);
        Level3SocialDNAAccountEntity level3 = new Level3SocialDNAAccountEntity(view);
        Level3SocialDNAAccountEntity.storeSync(level3, TOKEN);
        String level1Id = AccountIdMapper.createLevel1AccountId("device-linked");
        Level1AccountEntity.storeSync(new Level1AccountEntity(level1Id, level3.getLevel3SocialDNAAccountId()), TOKEN);
        await(RiakCommon.addLinkTo(level3.getLevel3SocialDNAAccountId(), Level3SocialDNAAccountEntity.class, Level1AccountEntity.class,
                level1Id, Constants.TAG_LINK_LEVEL1_ACCOUNT.asString(), TOKEN));

        // With no target class and no tag, every linked entity comes back: here one "BA" level-1
        // account and one "FB" level-2 account, so there are 2 groups.
        Map<String, Object> all = RiakCommon.linkWalkSync(level3.getLevel3SocialDNAAccountId(), Level3SocialDNAAccountEntity.class, null,
                null, TOKEN);
        assertEquals(2, all.size());
        assertEquals(level1Id, ((Level1AccountEntity) ((List<?>) all.get("BA")).get(0)).getAccountId());
        assertEquals(level2.getLevel2FacebookAcountId(), ((Level2FacebookAccountEntity) ((List<?>) all.get("FB")).get(0))
                .getLevel2FacebookAcountId());

        // Restricting the target class to Level1AccountEntity leaves only the "BA" group, with its
        // single account.
        Map<String, Object> level1Only = await(RiakCommon.linkWalk(level3.getLevel3SocialDNAAccountId(),
                Level3SocialDNAAccountEntity.class, Level1AccountEntity.class, null, TOKEN));
        assertEquals(1, level1Only.size());
        assertEquals(1, ((List<?>) level1Only.get("BA")).size());
    }
}
