/*
 * Exercises the org team service through ServiceHost with JSON bodies wrapped as {"data":[...]},
 * checking stored team versions, superior-team lookups and error codes. The class setup adds three
 * teams that later tests build on, and each test adds its own teams with distinct boids. Results
 * are checked three ways: the raw reply string against OK or an error fragment, the current row in
 * haos_adminorgteam, and the version in effect at a date from the history service.
 */
package kd.hr.haos.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.service.host.ServiceHost;
import kd.hr.hbp.business.domain.service.newhismodel.HisVersionService;

/**
 * Org teams under the preset root team 2000 (classification 1040, prefix BT, structure project 1040):
 * 8001 甲 from 2024-01-01, 8002 乙 under 8001 from 2024-02-01, 8003 pending under 8001.
 */
public class HAOSOrgTeamServiceTest {

    /**
     * Exact reply of a successful add, change, enable or disable; any change in field order or
     * values fails the comparison.
     */
    private static final String OK = "{\"code\":null,\"data\":null,\"message\":null,\"success\":true}";

    @BeforeClass
    public static void addTeams() {
        // 8003 carries enable 10, which makes it pending. Later tests edit it in place and expect
        // it to be refused as a parent.
        assertEquals(OK, call("add", "{\"data\":[" + team(8001, "T01", "甲", 2000, "2024-01-01", "") + ","
            + team(8002, "T02", "乙", 8001, "2024-02-01", "") + "," + team(8003, "T03", "丙", 8001, "2024-02-01", ",\"enable\":\"10\"") + "]}"));
    }

    @Test
    public void addStoresPrefixedTeamsWithTheParentsOrgAndClassificationTypes() {
        // For 8002, the stored number gains the BT_ prefix, org is 100000, and the structure
        // number has 12 characters. bsled is 2999-12-31, and firstbsed is the add's bsed of
        // 2024-02-01.
        DynamicObject team = current(8002);
        assertEquals("BT_T02", team.getString("number"));
        assertEquals(100000L, team.getLong("org.id"));
        assertEquals("2", team.getString("orgtype"));
        assertEquals("1", team.getString("teamtype"));
        assertEquals(12, team.getString("structnumber").length());
        assertEquals("2999-12-31 2024-02-01 1", day(team, "bsled") + " " + day(team, "firstbsed") + " " + team.getString("enable"));
        // On 2024-03-01, 8002's superior is 8001, reported with 8001's prefixed number.
        assertEquals("[{\"orgteam\":8002,\"suporgteam\":8001,\"number\":\"BT_T01\",\"name\":\"甲\"}]", sup(8002, "2024-03-01"));
    }

    @Test
    public void changeMakesAVersionFromBsedAndEditsAPendingTeamInPlace() {
        // 8002 is renamed and moved under 2000 from 2024-06-01, while the pending 8003 gets a new
        // number and an earlier bsed.
        assertEquals(OK, call("change", "{\"data\":[{\"boid\":8002,\"name\":\"乙2\",\"parent\":2000,\"bsed\":\"2024-06-01\"},"
            + "{\"boid\":8003,\"number\":\"T03X\",\"bsed\":\"2024-03-01\"}]}"));
        assertEquals("乙", version(8002, "2024-05-31").getString("name"));
        assertEquals("乙2", version(8002, "2024-06-01").getString("name"));
        assertEquals("[{\"orgteam\":8002,\"suporgteam\":2000,\"number\":\"BT_ROOT\",\"name\":\"业务团队\"}]", sup(8002, "2024-06-01"));
        // Two stored rows carry boid 8003 after the edit, and the current one holds the new
        // prefixed number with firstbsed moved to 2024-03-01.
        assertEquals(2, EntityStore.query("haos_adminorgteam", new QFilter[]{new QFilter("boid", "=", 8003)}, null).size());
        assertEquals("BT_T03X 2024-03-01", current(8003).getString("number") + " " + day(current(8003), "firstbsed"));
    }

    @Test
    public void disableAndEnableSwitchTheStateFromBsedAndEnableAPendingTeamInPlace() {
        // 8010 is disabled from 2024-08-01 and enabled again from 2024-09-01, which gives three
        // versions: enabled, disabled, enabled.
        assertEquals(OK, call("add", "{\"data\":[" + team(8010, "T10", "丁", 2000, "2024-01-01", "") + "]}"));
        assertEquals(OK, call("disable", "{\"data\":[{\"boid\":8010,\"bsed\":\"2024-08-01\"}]}"));
        assertEquals(OK, call("enable", "{\"data\":[{\"boid\":8010,\"bsed\":\"2024-09-01\"}]}"));
        assertEquals("1 0 1", version(8010, "2024-07-31").getString("enable") + " " + version(8010, "2024-08-31").getString("enable")
            + " " + version(8010, "2024-09-01").getString("enable"));
        // While 8010 is disabled, the superior lookup returns an empty array.
        assertEquals("[]", sup(8010, "2024-08-15"));
        // Enabling the pending 8011 from 2024-03-01 changes it in place: firstbsed moves to that
        // date and no version covers 2024-02-15, so versionAt gives null, printed as "null" by the
        // string concatenation.
        assertEquals(OK, call("add", "{\"data\":[" + team(8011, "T11", "巳", 2000, "2024-01-01", ",\"enable\":\"10\"") + "]}"));
        assertEquals(OK, call("enable", "{\"data\":[{\"boid\":8011,\"bsed\":\"2024-03-01\"}]}"));
        assertEquals("1 2024-03-01 null", current(8011).getString("enable") + " " + day(current(8011), "firstbsed") + " " + version(8011, "2024-02-15"));
    }

    @Test
    public void failuresComeBackWithTheirCodes() {
        // Two rows with the same boid fail the whole batch with code 301, and the message map is
        // keyed 0.
        assertTrue(call("add", "{\"data\":[" + team(8020, "T20", "戊", 2000, "2024-01-01", "") + ","
            + team(8020, "T21", "己", 2000, "2024-01-01", "") + "]}").contains("\"301\",\"data\":null,\"message\":\"{0=[在本批次中存在重复boid：8020]}\""));
        assertTrue(call("change", "{\"data\":[{\"boid\":8999,\"bsed\":\"2024-06-01\"}]}").contains("在本批次中有不存在boid：[8999]"));
        // Per-team errors come back with code 302, keyed by boid, with all of one team's errors in
        // one list. Here the number clashes with 8001's BT_T01 and the name contains "_".
        assertTrue(call("add", "{\"data\":[" + team(8021, "T01", "庚_", 2000, "2024-01-01", "") + "]}")
            .contains("\"302\",\"data\":null,\"message\":\"{8021=[编码[BT_T01]已存在, 名称[庚_]不能包含！_\\\\字符]}\""));
        // A parent that is pending, or one that does not exist, is named in the error.
        assertTrue(call("add", "{\"data\":[" + team(8022, "T22", "辛", 8003, "2024-03-01", "") + "]}").contains("上级组织[8003]未启用"));
        assertTrue(call("add", "{\"data\":[" + team(8023, "T23", "壬", 9999, "2024-03-01", ",\"org\":100000") + "]}").contains("parent:9999不存在"));
        // 8028 is added under 8027 in the same batch, so moving 8027 under 8028 would form a cycle
        // and is rejected with 302.
        assertEquals(OK, call("add", "{\"data\":[" + team(8027, "T27", "卯", 2000, "2024-01-01", "") + ","
            + team(8028, "T28", "辰", 8027, "2024-01-01", "") + "]}"));
        assertTrue(call("change", "{\"data\":[{\"boid\":8027,\"parent\":8028,\"bsed\":\"2024-05-01\"}]}")
            .contains("\"302\",\"data\":null,\"message\":\"{8027=[不能选择自己或自己的下级行政组织为上级行政组织]}\""));
        // Classification 1060 under project 1040 has no prefix data and fails with 502. A
        // non-numeric boid gives 501, and project 1010 refuses the preset classification.
        assertTrue(call("add", "{\"structproject\":1040,\"data\":[{\"boid\":8024,\"number\":\"V1\",\"name\":\"癸\",\"parent\":2000,"
            + "\"bsed\":\"2024-01-01\",\"otclassify\":1060}]}").contains("\"502\",\"data\":null,\"message\":\"未预置编码前缀数据\""));
        assertTrue(call("add", "{\"data\":[" + team(8025, "T25", "子", 2000, "2024-01-01", "").replace("8025", "\"x\"") + "]}").contains("\"501\""));
        assertTrue(call("add", "{\"structproject\":1010,\"data\":[" + team(8026, "T26", "丑", 2000, "2024-01-01", "") + "]}")
            .contains("组织架构不能选择预置的团队分类"));
    }

    @Test
    public void batchCallsSaveTeamsAndRollBackAFailedBatch() {
        // The batch methods take haos_adminorgteam objects directly and reply with success and the
        // saved boids; the number here is already prefixed.
        String add = "IHAOSOrgTeamService batchAddOrgTeam [[{\"$entity\":\"haos_adminorgteam\",\"boid\":8030,\"number\":\"BT_B1\",\"name\":\"寅\","
            + "\"parent\":2000,\"org\":100000,\"otclassify\":1040,\"bsed\":\"2024-03-01\"}]]";
        assertEquals("{\"success\":true,\"data\":[8030]}", ServiceHost.call(add));
        assertEquals("{\"success\":true,\"data\":[8030]}", ServiceHost.call("IHAOSOrgTeamService batchUpdateOrgTeamInfo "
            + "[[{\"$entity\":\"haos_adminorgteam\",\"boid\":8030,\"name\":\"寅2\",\"parent\":8001,\"bsed\":\"2024-05-01\"}]]"));
        assertEquals("寅2 BT_B1", version(8030, "2024-05-01").getString("name") + " " + version(8030, "2024-05-01").getString("number"));
        assertEquals("[{\"orgteam\":8030,\"suporgteam\":8001,\"number\":\"BT_T01\",\"name\":\"甲\"}]", sup(8030, "2024-05-01"));
        // An update that gives no parent keeps 8001 as the parent in the new version.
        ServiceHost.call("IHAOSOrgTeamService batchUpdateOrgTeamInfo [[{\"$entity\":\"haos_adminorgteam\",\"boid\":8030,\"name\":\"寅3\",\"bsed\":\"2024-06-01\"}]]");
        assertEquals(8001L, version(8030, "2024-06-01").getLong("parent.id"));
        assertTrue(sup(8030, "2024-06-01").contains("\"suporgteam\":8001"));
        // Adding 8030 again fails and leaves its current data unchanged.
        assertEquals("{\"success\":false,\"message\":\"orgteam 8030 already exists\"}", ServiceHost.call(add));
        assertEquals("寅3", current(8030).getString("name"));
        // An enable batch that includes one unknown boid fails as a whole, so the valid 8030 row
        // is not applied either and 8030 stays enabled.
        assertEquals("{\"success\":false,\"message\":\"orgteam 8999 does not exist\"}", ServiceHost.call("IHAOSOrgTeamService batchUpdateOrgTeamEnable "
            + "[[{\"$entity\":\"haos_adminorgteam\",\"boid\":8030,\"enable\":\"0\",\"bsed\":\"2024-07-01\"},"
            + "{\"$entity\":\"haos_adminorgteam\",\"boid\":8999,\"enable\":\"0\",\"bsed\":\"2024-07-01\"}]]"));
        assertEquals("1", current(8030).getString("enable"));
    }

    /**
     * Builds one team object with classification 1040. more must be empty or start with a comma,
     * because it is appended before the closing brace.
     */
    private static String team(long boid, String number, String name, long parent, String bsed, String more) {
        return String.format("{\"boid\":%d,\"number\":\"%s\",\"name\":\"%s\",\"parent\":%d,\"bsed\":\"%s\",\"otclassify\":1040%s}",
            boid, number, name, parent, bsed, more);
    }

    /**
     * Wraps param in the JSON argument brackets and returns the raw reply string.
     */
    private static String call(String method, String param) {
        return ServiceHost.call("IHAOSOrgTeamService " + method + " [" + param + "]");
    }

    /**
     * Asks for the superior of one boid at the date, with 1010 as the third argument.
     */
    private static String sup(long boid, String date) {
        return ServiceHost.call("IHAOSOrgTeamService batchGetSupOrgTeamInfo [[" + boid + "],\"" + date + "\",1010]");
    }

    /**
     * Returns the stored row whose id equals boid; get(0) throws if there is none.
     */
    private static DynamicObject current(long boid) {
        return EntityStore.query("haos_adminorgteam", new QFilter[]{new QFilter("id", "=", boid)}, null).get(0);
    }

    /**
     * Returns the version in effect at the date, or null when none covers it.
     */
    private static DynamicObject version(long boid, String date) {
        return HisVersionService.versionAt("haos_adminorgteam", boid, DynamicObject.toDate(date));
    }

    private static String day(DynamicObject team, String field) {
        return String.format("%tF", team.getDate(field));
    }
}
