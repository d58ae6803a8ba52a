/*
 * Read-query tests of IHAOSBatchAdminOrgInfoQueryService against a small tree built once in
 * @BeforeClass through AdminOrgTestData. Most queries run at a date before B's rename and at one
 * after it, which checks which version is chosen. Replies are JSON objects keyed by boid or
 * number, or arrays of org rows. Levels count the root as 1, so A is at 2, B and D at 3, and C at
 * 4.
 */
package kd.hr.haos.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.EntityStore;
import kd.bos.service.host.ServiceHost;

/**
 * ROOT > A > (B > C, D) from 2020-01-01; B takes number Q-B2 and name B2 from 2021-01-01.
 */
public class HAOSBatchAdminOrgInfoQueryServiceTest {

    /**
     * These boids are shared by every test; D's boid is not kept, so D is only reached by its
     * number.
     */
    private static long a;
    private static long b;
    private static long c;

    @BeforeClass
    public static void createOrgs() {
        // Parents are created before their children because each call needs the parent's boid.
        a = AdminOrgTestData.addOrg("Q-A", "A", 100000L, "2020-01-01");
        b = AdminOrgTestData.addOrg("Q-B", "B", a, "2020-01-01");
        c = AdminOrgTestData.addOrg("Q-C", "C", b, "2020-01-01");
        AdminOrgTestData.addOrg("Q-D", "D", a, "2020-01-01");
        // The rename splits B into two versions: Q-B up to 2020-12-31 and Q-B2 from 2021-01-01.
        AdminOrgTestData.changeOrg(b, a, "Q-B2", "B2", "2021-01-01");
    }

    /**
     * callObject is used for replies that are JSON objects and callArray for replies that are JSON
     * arrays.
     */
    private static JSONObject callObject(String method, String args) {
        return JSON.parseObject(ServiceHost.call("IHAOSBatchAdminOrgInfoQueryService " + method + " " + args));
    }

    private static JSONArray callArray(String method, String args) {
        return JSON.parseArray(ServiceHost.call("IHAOSBatchAdminOrgInfoQueryService " + method + " " + args));
    }

    private static Set<String> numbers(JSONArray orgs) {
        Set<String> numbers = new HashSet<>();
        orgs.forEach(org -> numbers.add(((JSONObject) org).getString("number")));
        return numbers;
    }

    @Test
    public void infoAtDateByBoIdsAndByNumbersGivesOldValuesBeforeTheChangeAndNewAfter() {
        // The arguments are a boid list and a date, and the reply is keyed by the boid as a
        // string.
        JSONObject before = callObject("adminOrgInfoQuery", "[[" + b + "], \"2020-06-01\"]").getJSONObject(String.valueOf(b));
        // id is the version id, not the boid.
        assertEquals(AdminOrgTestData.versionId(b, "2020-06-01"), before.getLongValue("id"));
        assertEquals("Q-B", before.getString("number"));
        assertEquals("B", before.getString("name"));
        assertEquals(a, before.getLongValue("parentorg"));
        assertEquals(3, before.getIntValue("level"));
        // The first version ends the day before the 2021-01-01 rename.
        assertEquals("2020-12-31 00:00:00", before.getString("bsled"));
        JSONObject after = callObject("adminOrgInfoQuery", "[[" + b + "], \"2021-06-01\"]").getJSONObject(String.valueOf(b));
        assertEquals(AdminOrgTestData.versionId(b, "2021-06-01"), after.getLongValue("id"));
        assertEquals("B2", after.getString("name"));

        JSONObject byNumber = callObject("getAdminOrgInfoByNumber", "[[\"Q-B\", \"Q-C\"], \"2020-06-01\"]");
        assertEquals(new HashSet<>(Arrays.asList("Q-B", "Q-C")), byNumber.keySet());
        assertEquals(4, byNumber.getJSONObject("Q-C").getIntValue("level"));
        byNumber = callObject("batchGetAdminOrgInfoByNumberList", "[[\"Q-B\", \"Q-B2\"], \"2021-06-01\"]");
        // At 2021-06-01 only Q-B2 matches, because numbers are matched against the version in
        // force at that date.
        assertEquals(new HashSet<>(Arrays.asList("Q-B2")), byNumber.keySet());
        assertEquals(b, byNumber.getJSONObject("Q-B2").getLongValue("boid"));
    }

    @Test
    public void subOrgsAllAndDownToALevel() {
        // A itself is not included, and B shows up under the number valid at each date.
        assertEquals(new HashSet<>(Arrays.asList("Q-B", "Q-C", "Q-D")), numbers(callArray("batchGetAllSubOrg", "[[" + a + "], \"2020-06-01\"]")));
        assertEquals(new HashSet<>(Arrays.asList("Q-B2", "Q-C", "Q-D")), numbers(callArray("batchGetAllSubOrg", "[[" + a + "], \"2021-06-01\"]")));
        // The limit 3 stops at B and D, leaving out C at level 4.
        assertEquals(new HashSet<>(Arrays.asList("Q-B", "Q-D")), numbers(callArray("batchQuerySubOrg", "[[" + a + "], \"2020-06-01\", 3]")));
        // Before 2020-01-01 none of the orgs exist, so the result is empty.
        assertEquals(0, callArray("batchGetAllSubOrg", "[[" + a + "], \"2019-06-01\"]").size());
    }

    @Test
    public void versionsInAWindowAllHistoryRowsAndBoIdsOfVersionIds() {
        // The arguments are start, end and boids; a window that spans the rename gives both
        // versions, oldest first.
        JSONArray versions = callObject("batchGetOrgInfo", "[\"2020-06-01\", \"2021-06-01\", [" + b + "]]").getJSONArray(String.valueOf(b));
        assertEquals(2, versions.size());
        assertEquals("Q-B", versions.getJSONObject(0).getString("number"));
        assertEquals("Q-B2", versions.getJSONObject(1).getString("number"));
        // A window inside the first version gives only that version.
        assertEquals(1, callObject("batchGetOrgInfo", "[\"2020-02-01\", \"2020-03-01\", [" + b + "]]").getJSONArray(String.valueOf(b)).size());

        long b1 = AdminOrgTestData.versionId(b, "2020-06-01");
        long b2 = AdminOrgTestData.versionId(b, "2021-06-01");
        // All history rows of B come back oldest first, matching the two version ids.
        JSONArray his = callArray("getAdminOrgHisByBoids", "[[" + b + "]]");
        assertEquals(Arrays.asList(b1, b2), Arrays.asList(his.getJSONObject(0).getLong("id"), his.getJSONObject(1).getLong("id")));

        // Two versions of B and one of C reduce to the distinct boids b and c, in that order.
        List<Long> boIds = callArray("queryAdminBoIdByIds", "[[" + b1 + ", " + b2 + ", " + AdminOrgTestData.versionId(c, "2020-06-01") + "]]").toJavaList(Long.class);
        assertEquals(Arrays.asList(b, c), boIds);
    }

    @Test
    public void ancestorAtALevelByIdsAndNumbersInTheAdminStructureOrAGivenProject() {
        // Lookups by id and by number are mixed in one call; the level-2 ancestor of both C (level
        // 4) and D (level 3) is A.
        JSONObject level2 = callObject("queryAssignLevelOrgInfoById", "[[" + c + "], [\"Q-D\"], 2, \"2020-06-01\"]");
        assertEquals("Q-A", level2.getJSONObject(String.valueOf(c)).getString("number"));
        assertEquals("Q-A", level2.getJSONObject("Q-D").getString("number"));
        // At 2021-06-01, C's level-3 ancestor is B under its new name.
        assertEquals("B2", callObject("queryAssignLevelOrgInfoById", "[[" + c + "], null, 3, \"2021-06-01\"]")
            .getJSONObject(String.valueOf(c)).getString("name"));
        // D is at level 3, so it has no org at level 4
        assertFalse(callObject("queryAssignLevelOrgInfoById", "[null, [\"Q-D\"], 4, \"2020-06-01\"]").containsKey("Q-D"));

        // in another project C hangs right under ROOT
        DynamicObject project = new DynamicObject(EntityStore.type("haos_structproject"));
        project.set("number", "Q-P");
        project.set("rootorg", 100000L);
        project.set("enable", "1");
        EntityStore.save(project);
        long projectId = project.getLong("id");
        // The root's struct row starts at 2000-01-01, so it covers every query date, while C's row
        // starts at 2020-01-01.
        AdminOrgTestData.addStruct(100000L, 0L, projectId, 1, "ROOT", "2000-01-01");
        AdminOrgTestData.addStruct(c, 100000L, projectId, 2, "ROOT!Q-C", "2020-01-01");
        // The project id is the extra last argument; at level 2 in that project, C is its own
        // answer.
        JSONObject inProject = callObject("queryAssignLevelOrgInfoByIdAndStrProId", "[[" + c + "], null, 2, \"2020-06-01\", " + projectId + "]");
        assertEquals("Q-C", inProject.getJSONObject(String.valueOf(c)).getString("number"));
        assertEquals(2, inProject.getJSONObject(String.valueOf(c)).getIntValue("level"));
    }
}
