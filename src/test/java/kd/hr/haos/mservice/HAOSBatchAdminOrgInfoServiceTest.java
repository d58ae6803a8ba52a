/*
 * Exercises the batch admin-org info service through ServiceHost string calls and checks the JSON
 * pages it returns. A class setup builds two orgs and a later version of one of them. Each test
 * then reads either the change feed or the full current-org list and checks row order, field
 * values, the isover flag and the 5000-row page limit. Rows are found by the id values the helper
 * pulls out, and assertions compare positions in those id lists rather than fixed indexes, since
 * the shared database also holds rows from other tests.
 */
package kd.hr.haos.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.service.host.ServiceHost;
import kd.hr.hbp.business.domain.service.newhismodel.HisVersionService;

/**
 * ROOT > F-A > F-B added today from 2024-01-01, then F-A renamed FA2 from 2024-06-01. The feed window is
 * yesterday to tomorrow, so it also holds what other tests changed today: only the order of these rows is
 * checked.
 */
public class HAOSBatchAdminOrgInfoServiceTest {

    /**
     * Prefix of the JSON argument array, with the start date yesterday and the end date tomorrow.
     * It is left open so each call appends the start index, the page size and the closing bracket,
     * e.g. WINDOW + "0, 5000]".
     */
    private static final String WINDOW = "[\"" + day(-1) + "\", \"" + day(1) + "\", ";

    /**
     * Business ids of F-A and F-B, set once in the class setup and shared by every test; each is
     * passed to versionId to get the id of one dated version.
     */
    private static long a;
    private static long b;

    @BeforeClass
    public static void createAndChangeOrgs() {
        // F-A hangs directly under org 100000 (ROOT) and F-B under F-A, both effective 2024-01-01.
        a = AdminOrgTestData.addOrg("F-A", "FA", 100000L, "2024-01-01");
        b = AdminOrgTestData.addOrg("F-B", "FB", a, "2024-01-01");
        // Adds F-A's second version, named FA2 under the same parent from 2024-06-01; the feed
        // test expects this version after both 2024-01-01 versions.
        AdminOrgTestData.changeOrg(a, 100000L, "F-A", "FA2", "2024-06-01");
    }

    /**
     * Shifts the current time by offset whole days of 86400000 ms and formats it in the JVM's
     * default time zone, e.g. -1 gives yesterday's yyyy-MM-dd. The multiplication is done in long.
     */
    private static String day(int offset) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L * offset));
    }

    /**
     * Sends the interface name, the method and the JSON argument list as one space-separated line,
     * and parses the JSON reply into an object.
     */
    private static JSONObject call(String line) {
        return JSON.parseObject(ServiceHost.call("IHAOSBatchAdminOrgInfoService " + line));
    }

    /**
     * Collects each row's id in order, so a position in the list matches the same position in the
     * JSONArray.
     */
    private static List<Long> ids(JSONArray rows) {
        List<Long> ids = new ArrayList<>();
        rows.forEach(row -> ids.add(((JSONObject) row).getLong("id")));
        return ids;
    }

    @Test
    public void changeFeedOrderedByTimeThenLevelAndPaged() {
        // a1 and b1 are the 2024-01-01 versions of F-A and F-B, and a2 is F-A's 2024-06-01
        // version. Feed rows carry these version ids, not the business ids.
        long a1 = AdminOrgTestData.versionId(a, "2024-01-01");
        long a2 = AdminOrgTestData.versionId(a, "2024-06-01");
        long b1 = AdminOrgTestData.versionId(b, "2024-01-01");
        // Asks for one page of up to 5000 rows from index 0 over the whole window; isover true
        // means this page reached the end.
        JSONObject page = call("batchGetChangeAdminOrgInfoByDate " + WINDOW + "0, 5000]");
        JSONArray data = page.getJSONArray("data");
        List<Long> ids = ids(data);
        assertTrue(page.getBooleanValue("isover"));
        // indexOf returns -1 for a missing id, so the first clause makes sure a1 is present before
        // the order is compared. a1 must come before b1 because F-A is one level above F-B, and b1
        // before a2 because a2 is the later change.
        assertTrue(ids.indexOf(a1) >= 0 && ids.indexOf(a1) < ids.indexOf(b1) && ids.indexOf(b1) < ids.indexOf(a2));
        // The a2 row carries the new name, the unchanged parent and its effective start date as
        // yyyy-MM-dd HH:mm:ss, while the a1 row still has the old name FA.
        JSONObject changed = data.getJSONObject(ids.indexOf(a2));
        assertEquals("FA2", changed.getString("name"));
        assertEquals(100000L, changed.getLongValue("parentorg"));
        assertEquals("2024-06-01 00:00:00", changed.getString("bsed"));
        assertEquals("FA", data.getJSONObject(ids.indexOf(a1)).getString("name"));
        // A window that starts today still holds a2, even though a2 is effective from 2024-06-01,
        // because the change itself was made today.
        assertTrue(ids(call("batchGetChangeAdminOrgInfoByDate [\"" + day(0) + "\", \"" + day(1) + "\", 0, 5000]").getJSONArray("data")).contains(a2));

        // Start index size-1 with page size 1 returns exactly the last row of the full page, and
        // isover is true there. Index 0 with size 1 leaves rows behind, so isover is false.
        JSONObject last = call("batchGetChangeAdminOrgInfoByDate " + WINDOW + (ids.size() - 1) + ", 1]");
        assertEquals(Arrays.asList(ids.get(ids.size() - 1)), ids(last.getJSONArray("data")));
        assertTrue(last.getBooleanValue("isover"));
        assertFalse(call("batchGetChangeAdminOrgInfoByDate " + WINDOW + "0, 1]").getBooleanValue("isover"));

        // 5001 is over the page limit, so the reply carries this error message, isover false and
        // an empty data array.
        page = call("batchGetChangeAdminOrgInfoByDate " + WINDOW + "0, 5001]");
        assertEquals("The number of queries is less than 5000.", page.getString("errorMsg"));
        assertFalse(page.getBooleanValue("isover"));
        assertEquals(0, page.getJSONArray("data").size());
    }

    /** F-C's change has no admin structure version and is also recorded as a new org; F-D is new with no structure row */
    @Test
    public void changeFeedListsAnOrgOnceAndOrgsWithoutLevel() {
        // F-C gets two versions; c2 is the 2024-06-01 one.
        long c = AdminOrgTestData.addOrg("F-C", "FC", 100000L, "2024-01-01");
        AdminOrgTestData.changeOrg(c, 100000L, "F-C", "FC2", "2024-06-01");
        long c2 = AdminOrgTestData.versionId(c, "2024-06-01");
        // Clears afterstructid on the batch row that produced c2, so this change has no structure
        // version to take a level from.
        DynamicObject batchEntity = EntityStore.query("homs_batchorgentity", new QFilter[]{new QFilter("afterbaseinfoid", "=", c2)}, null).get(0);
        batchEntity.set("afterstructid", 0L);
        EntityStore.save(batchEntity);
        // F-D is added straight through the history service under 100000, bypassing the org
        // helper, so it has no structure row; d1 is its version id.
        DynamicObject org = new DynamicObject(EntityStore.type("haos_adminorghr"));
        org.set("number", "F-D");
        org.set("parentorg", 100000L);
        long d1 = HisVersionService.addNew(org, DynamicObject.toDate("2024-01-01")).getLong("id");
        // Writes one change-summary row for each of c2 and d1, created now with change type 1010.
        // c2 is then recorded both as a change and in this summary, and d1 only here.
        for (long afterOrg : new long[]{c2, d1}) {
            DynamicObject tranSum = new DynamicObject(EntityStore.type("haos_changetransum"));
            tranSum.set("afterorg", afterOrg);
            tranSum.set("createtime", new Date());
            tranSum.set("orgchangetype", 1010L);
            EntityStore.save(tranSum);
        }
        JSONObject page = call("batchGetChangeAdminOrgInfoByDate " + WINDOW + "0, 5000]");
        List<Long> ids = ids(page.getJSONArray("data"));
        // c2 must appear exactly once despite the two records, and d1 must be listed even though
        // it has no level.
        assertEquals(1, Collections.frequency(ids, c2));
        assertTrue(ids.contains(d1));
    }

    @Test
    public void allCurrentOrgsByLevelPagedWithIsOver() {
        // Reads the whole current list in one page; row 0 must be ROOT, and levels never decrease
        // after it.
        JSONArray all = call("queryAllAdminOrgInfo [0, 5000]").getJSONArray("data");
        assertEquals("ROOT", all.getJSONObject(0).getString("number"));
        for (int i = 1; i < all.size(); i++) {
            assertTrue(all.getJSONObject(i).getIntValue("level") >= all.getJSONObject(i - 1).getIntValue("level"));
        }
        List<Long> ids = ids(all);
        // In this list, ids are business ids: F-A shows its current name FA2 at level 2, and F-B
        // points to F-A at level 3. Level is read as a string here and as an int in the loop
        // above.
        JSONObject fa = all.getJSONObject(ids.indexOf(a));
        JSONObject fb = all.getJSONObject(ids.indexOf(b));
        assertEquals("FA2", fa.getString("name"));
        assertEquals("2", fa.getString("level"));
        assertEquals(a, fb.getLongValue("parentorg"));
        assertEquals("3", fb.getString("level"));

        // Single-row pages at the last index and at index 0 check isover the same way as for the
        // feed, and 5001 gets the same error.
        JSONObject last = call("queryAllAdminOrgInfo [" + (all.size() - 1) + ", 1]");
        assertEquals(1, last.getJSONArray("data").size());
        assertTrue(last.getBooleanValue("isover"));
        assertFalse(call("queryAllAdminOrgInfo [0, 1]").getBooleanValue("isover"));
        assertEquals("The number of queries is less than 5000.", call("queryAllAdminOrgInfo [0, 5001]").getString("errorMsg"));
    }
}
