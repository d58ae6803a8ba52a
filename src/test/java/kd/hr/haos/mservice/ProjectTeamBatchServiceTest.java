/*
 * Calls the project-team batch services through ServiceHost. Each call takes a data list of JSON
 * rows and answers a result object whose plain success form is OK. Teams are built with add(...)
 * from team(...) rows and read back as dated versions of haos_projectgroupbase. They are also read
 * back as side rows in haos_teamcooprel, hbpm_projectrole and haos_projstrategy. Each test uses
 * its own block of boids (…01, …11, …21 and so on), so no test sees another test's teams. One test
 * also reads through IHAOSProjectGroupService, and the last one parents a team on an admin org
 * built by AdminOrgTestData.
 */
package kd.hr.haos.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.host.ServiceHost;
import kd.hr.haos.mservice.api.IHAOSProjectGroupService;
import kd.hr.hbp.business.domain.service.newhismodel.HisVersionService;

/**
 * Project teams (boids from 4000000001) under the admin org ROOT 100000, through the pjt batch services.
 */
public class ProjectTeamBatchServiceTest {

    /**
     * The exact answer of a call with no failure; failed calls are checked with contains(...) on
     * the raw answer.
     */
    private static final String OK = "{\"success\":true,\"errorCode\":null,\"message\":null,\"data\":null}";

    @Test
    public void addStoresFirstVersionsRelationsRolesAndStrategies() {
        // One call adds the top team, with a cooperation entry to 2000, and a sub team under it.
        assertEquals(OK, add(4000000001L, 100000L, ",\"entryentity\":[{\"coopreltype\":1020,\"cooporgteam\":2000}]", 4000000002L, 4000000001L));
        DynamicObject root = version(4000000001L, "2024-01-01");
        DynamicObject sub = version(4000000002L, "2024-01-01");
        // The first version starts on the establishment date 2024-01-01 and is open-ended to
        // 2999-12-31.
        assertEquals("1020 1 C 2999-12-31", root.getLong("otclassify.id") + " " + root.getString("enable") + " " + root.getString("status")
            + " " + String.format("%tF", root.getDate("bsled")));
        // Only the team whose parent is the admin org gets a projectidentify; the sub team,
        // parented on a team, gets none.
        assertNotNull(root.getString("projectidentify"));
        assertEquals(null, sub.getString("projectidentify"));
        // The sub team's org is still the admin org 100000 reached through its parent team.
        assertEquals(100000L, sub.getLong("org.id"));
        // Relation type 1010 holds the parent team, and type 1020 holds the cooperation entries.
        assertEquals("[4000000001]", rels(4000000002L, 1010L));
        assertEquals("[2000]", rels(4000000001L, 1020L));
        // The role's parent is the direct parent team, while the strategy's parentorg for the top
        // team is the admin org.
        assertEquals(4000000001L, one("hbpm_projectrole", "projectteam", 4000000002L).getLong("parent"));
        assertEquals(100000L, one("haos_projstrategy", "projectteam", 4000000001L).getLong("parentorg"));
    }

    @Test
    public void changeInfoAndParentMakeVersionsAndMoveTheTeam() {
        // The pairs after the empty extra add 4000000012 under 4000000011 and 4000000013 under
        // 100000.
        assertEquals(OK, add(4000000011L, 100000L, "", 4000000012L, 4000000011L, 4000000013L, 100000L));
        assertEquals(OK, call("ChangeInfo", "{\"boid\":4000000011,\"name\":\"新名\",\"bsed\":\"2024-03-01\",\"changescene\":1020}"));
        // ChangeInfo starts a new version at bsed, so the day before still has team()'s name "T" +
        // boid.
        assertEquals("T4000000011 新名", version(4000000011L, "2024-02-29").getString("name") + " " + version(4000000011L, "2024-03-01").getString("name"));
        assertEquals(OK, call("ChangeParent", "{\"boid\":4000000012,\"parentorg\":4000000013,\"bsed\":\"2024-04-01\",\"changescene\":1030}"));
        // ChangeParent splits the versions at 2024-04-01 and moves the 1010 relation, the strategy
        // and the role to the new parent.
        assertEquals(4000000011L, version(4000000012L, "2024-03-31").getLong("parentorg.id"));
        assertEquals(4000000013L, version(4000000012L, "2024-04-01").getLong("parentorg.id"));
        assertEquals("[4000000013]", rels(4000000012L, 1010L));
        assertEquals(4000000013L, one("haos_projstrategy", "projectteam", 4000000012L).getLong("parentorg"));
        assertEquals(4000000013L, one("hbpm_projectrole", "projectteam", 4000000012L).getLong("parent"));
    }

    @Test
    public void saveCoopRelReplacesTheRelationsAndDisableCascades() {
        assertEquals(OK, add(4000000021L, 100000L, ",\"entryentity\":[{\"coopreltype\":1020,\"cooporgteam\":2000}]", 4000000022L, 4000000021L));
        assertEquals(OK, call("SaveCoopRel", "{\"boid\":4000000021,\"bsed\":\"2024-05-01\",\"changescene\":1050,"
            + "\"entryentity\":[{\"coopreltype\":1020,\"cooporgteam\":4000000022}]}"));
        // SaveCoopRel replaces the old 1020 relation to 2000 instead of adding a second one.
        assertEquals("[4000000022]", rels(4000000021L, 1020L));
        assertEquals(OK, call("Disable", "{\"boid\":4000000021,\"bsed\":\"2024-06-01\",\"changescene\":1040}"));
        // Disabling the top team disables its sub team from the same date; the day before, both
        // are still enabled.
        assertEquals("1 0 0", version(4000000022L, "2024-05-31").getString("enable") + " " + version(4000000021L, "2024-06-01").getString("enable")
            + " " + version(4000000022L, "2024-06-01").getString("enable"));
        // The cascade also reaches the sub team's role and the top team's strategy.
        assertEquals("0", one("hbpm_projectrole", "projectteam", 4000000022L).getString("enable"));
        assertEquals("0", one("haos_projstrategy", "projectteam", 4000000021L).getString("enable"));
    }

    @Test
    public void queriesAnswerStatusAtInstantsAndVersions() {
        assertEquals(OK, add(4000000031L, 100000L, ""));
        assertEquals(OK, call("Disable", "{\"boid\":4000000031,\"bsed\":\"2024-06-01\",\"changescene\":1040}"));
        IHAOSProjectGroupService service = (IHAOSProjectGroupService) ServiceFactory.getService("IHAOSProjectGroupService");
        // 2023-01-01 is before the establishment date, and no entry comes back for it, so the
        // result holds two maps.
        List<Map<String, Object>> result = service.getInfoByIdAndTime(Arrays.asList(at("2024-05-31"), at("2024-06-01"), at("2023-01-01")));
        // The enabled version ends on 2024-05-31, the day before the disable; the disabled version
        // runs to 2999-12-31.
        assertEquals("1 2024-05-31 0 2999-12-31", result.get(0).get("projectEnableStatus") + " " + String.format("%tF", result.get(0).get("endDate"))
            + " " + result.get(1).get("projectEnableStatus") + " " + String.format("%tF", result.get(1).get("endDate")));
        assertEquals(2, result.size());
        // Sums the versions of each id in the answer: one enabled and one disabled, two in all.
        assertEquals(2, ((Map<?, ?>) service.getProTeamVersionById(Arrays.asList(4000000031L)).getData()).values().stream()
            .mapToInt(versions -> ((Map<?, ?>) versions).size()).sum());
        // An empty id list answers code "500" instead of an empty map.
        assertEquals("500", service.getProTeamVersionById(Arrays.asList()).getCode());
    }

    @Test
    public void failedChecksAnswerTheirCodes() {
        assertEquals(OK, add(4000000041L, 100000L, "", 4000000042L, 4000000041L));
        // A row with only a number is refused with code 202.
        assertTrue(call("Add", "{\"number\":\"X\"}").contains("\"202\""));
        // A boid that is already stored is refused and named in the message.
        assertTrue(call("Add", "{\"boid\":4000000041}").contains("在本批次中有已存在boid：[4000000041]"));
        // team() holds "2024-01-01" only as the establishment date, so replace moves just that
        // date, here into the future.
        assertTrue(call("Add", team(4000000043L, 100000L, "").replace("2024-01-01", "2999-01-01")).contains("成立日期必须是今天或今天以前的日期"));
        // Moving 41 under its own sub team 42 is refused, with the message keyed by 41's boid.
        assertTrue(call("ChangeParent", "{\"boid\":4000000041,\"parentorg\":4000000042,\"bsed\":\"2024-04-01\",\"changescene\":1030}")
            .contains("{\"4000000041\":[\"不能选择自己的下级作为上级组织\"]}"));
        // Two rows in one batch that point at each other form a cooperation cycle and are refused.
        assertTrue(call("SaveCoopRel", "{\"boid\":4000000041,\"bsed\":\"2024-05-01\",\"changescene\":1050,\"entryentity\":[{\"coopreltype\":1020,\"cooporgteam\":4000000042}]},"
            + "{\"boid\":4000000042,\"bsed\":\"2024-05-01\",\"changescene\":1050,\"entryentity\":[{\"coopreltype\":1020,\"cooporgteam\":4000000041}]}").contains("协作关系出现循环"));
        assertEquals(OK, call("Disable", "{\"boid\":4000000041,\"bsed\":\"2024-06-01\",\"changescene\":1040}"));
        // Disabling 41 also disabled 42 by cascade, so this ChangeInfo on 42 is refused.
        assertTrue(call("ChangeInfo", "{\"boid\":4000000042,\"bsed\":\"2024-07-01\",\"changescene\":1020}").contains("只有启用的数据可以变更"));
    }

    @Test
    public void anAdminOrgMadeByTheQuickChangeBillIsAParent() {
        long org = AdminOrgTestData.addOrg("PTORG", "项目部", 100000L, "2024-02-01");
        // The parent was founded on 2024-02-01 and team()'s default date 2024-01-01 is earlier, so
        // Add refuses and names the parent's date; from 2024-03-01 it passes.
        assertTrue(add(4000000051L, org, "").contains("成立日期不能早于上级的成立日期(2024-02-01)"));
        assertEquals(OK, call("Add", team(4000000051L, org, "").replace("2024-01-01", "2024-03-01")));
        // An admin org made this way counts as an admin-org parent: the team gets a
        // projectidentify and a 1010 relation to it.
        assertNotNull(version(4000000051L, "2024-03-01").getString("projectidentify"));
        assertEquals("[" + org + "]", rels(4000000051L, 1010L));
    }

    /** adds the teams given as (boid, parent) pairs; the first also gets extra */
    private static String add(long boId, long parent, String extra, long... more) {
        // more is read in (boid, parent) pairs; an odd length throws
        // ArrayIndexOutOfBoundsException at more[i + 1].
        StringBuilder rows = new StringBuilder(team(boId, parent, extra));
        for (int i = 0; i < more.length; i += 2) {
            rows.append(',').append(team(more[i], more[i + 1], ""));
        }
        return call("Add", rows.toString());
    }

    private static String team(long boId, long parent, String extra) {
        // Number and name are both "T" + boid; changescene 1010 and establishment date 2024-01-01
        // are fixed, and extra is spliced in before the closing brace.
        return "{\"boid\":" + boId + ",\"number\":\"T" + boId + "\",\"name\":\"T" + boId + "\",\"projectname\":\"P\",\"establishmentdate\":\"2024-01-01\","
            + "\"parentorg\":" + parent + ",\"changescene\":1010" + extra + "}";
    }

    private static String call(String service, String rows) {
        // Calls kd.hr.haos.mservice.pjt.<service>BatchService, with the rows joined into the data
        // array of its single argument.
        return ServiceHost.call("kd.hr.haos.mservice.pjt." + service + "BatchService execute [{\"data\":[" + rows + "]}]");
    }

    private static DynamicObject version(long boId, String date) {
        // Reads the team's version for the date through HisVersionService.versionAt.
        return HisVersionService.versionAt("haos_projectgroupbase", boId, DynamicObject.toDate(date));
    }

    private static String rels(long boId, long relType) {
        // Only current, enabled relations of the type count; the answer is their cooporgteam ids
        // in Arrays.toString form, "[]" when there are none.
        return Arrays.toString(EntityStore.query("haos_teamcooprel", new QFilter[]{new QFilter("org", "=", boId), new QFilter("coopreltype", "=", relType),
            new QFilter("iscurrentversion", "=", "1"), new QFilter("enable", "=", "1")}, null).stream().mapToLong(rel -> rel.getLong("cooporgteam.id")).toArray());
    }

    private static DynamicObject one(String entity, String field, long value) {
        // Takes the first match only; get(0) fails when nothing matches.
        return EntityStore.query(entity, new QFilter[]{new QFilter(field, "=", value)}, null).get(0);
    }

    private static Map<String, Object> at(String date) {
        Map<String, Object> map = new HashMap<>();
        // The team id is fixed to 4000000031, the only team the status query test asks about.
        map.put("projectGroupId", 4000000031L);
        map.put("checkTime", DynamicObject.toDate(date));
        return map;
    }
}
