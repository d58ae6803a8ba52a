/*
 * Queries IHAOSStructProjectService by date against a small tree that setup builds once through
 * HisVersionService. ROOT 100000 is at the top, A under it and B under A. Each org has a struct
 * object in project 1010 whose version history records its level, its leaf flag and its long
 * number. So the same ids give different answers in 2019, 2020, 2021 and 2022, as children appear
 * and A's name changes. Answers are compared as whole JSON strings, so key and field order are
 * part of each check. A separate struct project, SP5, with two entry rows backs the config
 * queries.
 */
package kd.hr.haos.mservice;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.service.host.ServiceHost;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.domain.service.newhismodel.HisVersionService;

/**
 * Orgs under ROOT in the admin structure 1010: A (甲) from 2020, B (丙) under A from 2021, A renamed 乙 from 2022.
 */
public class HAOSStructProjectServiceTest {

    private static long orgA;
    private static long orgB;

    @BeforeClass
    public static void createOrgs() {
        // A must be added before B: addOrg for B reads A's current struct to mark it no leaf from
        // 2021.
        orgA = addOrg("SP5A", "甲", 100000L, 2, "ROOT!SP5A", "2020-01-01");
        orgB = addOrg("SP5B", "丙", orgA, 3, "ROOT!SP5A!SP5B", "2021-01-01");
        Date renamed = DynamicObject.toDate("2022-01-01");
        // A's org and its struct object both get a version starting 2022-01-01; the struct version
        // changes no field.
        HisVersionService.newVersion("haos_adminorghr", orgA, renamed, org -> org.set("name", "乙"));
        HisVersionService.newVersion("haos_adminorgstruct", structBoid(orgA), renamed, struct -> { });
    }

    @Test
    public void structInfoFollowsTheDateWithLongNameAndNumberOnRequest() {
        // The template is left unclosed, so a test ends it with "}" or first appends the long
        // number and long name. Its placeholders are id, id, name and isleaf.
        String a = "\"%d\":{\"id\":%d,\"number\":\"SP5A\",\"name\":\"%s\",\"parentorg\":100000,\"level\":2,\"isleaf\":%s";
        String b = "\"%d\":{\"id\":%d,\"number\":\"SP5B\",\"name\":\"丙\",\"parentorg\":%d,\"level\":3,\"isleaf\":true";
        // On 2020-06-01 B does not exist yet and 999 is unknown, so only A comes back, still a
        // leaf and still named 甲. The false flag leaves out the long fields.
        assertEquals("{" + String.format(a, orgA, orgA, "甲", "true") + "}}",
            call("queryStructInfoByProId", orgB + "," + orgA + ",999", "2020-06-01", "1010, false"));
        // With true, each entry also carries structlongnumber and structlongname, the names along
        // the path joined by "!". A is no leaf by 2021 because B now sits under it.
        assertEquals("{" + String.format(b, orgB, orgB, orgA) + ",\"structlongnumber\":\"ROOT!SP5A!SP5B\",\"structlongname\":\"集团!甲!丙\"},"
            + String.format(a, orgA, orgA, "甲", "false") + ",\"structlongnumber\":\"ROOT!SP5A\",\"structlongname\":\"集团!甲\"}}",
            call("queryStructInfoByProId", orgB + "," + orgA, "2021-06-01", "1010, true"));
        // By 2022 A's new name shows up inside B's long name, although B itself has no new
        // version.
        assertEquals("{" + String.format(b, orgB, orgB, orgA) + ",\"structlongnumber\":\"ROOT!SP5A!SP5B\",\"structlongname\":\"集团!乙!丙\"}}",
            call("queryStructInfoByProId", String.valueOf(orgB), "2022-06-01", "1010, true"));
        // An unknown struct project and an empty id list both answer an empty object.
        assertEquals("{}", call("queryStructInfoByProId", String.valueOf(orgB), "2022-06-01", "4242, true"));
        assertEquals("{}", call("queryStructInfoByProId", "", "2022-06-01", "1010, true"));
    }

    @Test
    public void levelGivesTheAncestorAtThatLevel() {
        String root = "{\"id\":100000,\"number\":\"ROOT\",\"name\":\"集团\",\"parentorg\":0,\"level\":1,\"isleaf\":false}";
        // Level 1 maps each given id to its ancestor at that level, here ROOT, which has children
        // by 2022.
        assertEquals(String.format("{\"%d\":%s,\"%d\":%s}", orgB, root, orgA, root),
            call("queryStructInfoByProIdAndLevel", orgB + "," + orgA, "2022-06-01", "1010, 1"));
        String a = String.format("{\"id\":%d,\"number\":\"SP5A\",\"name\":\"乙\",\"parentorg\":100000,\"level\":2,\"isleaf\":false}", orgA);
        // An org that is itself at the asked level maps to itself, as A does at level 2; the
        // unknown 999 is left out.
        assertEquals(String.format("{\"%d\":%s,\"%d\":%s}", orgB, a, orgA, a),
            call("queryStructInfoByProIdAndLevel", orgB + "," + orgA + ",999", "2022-06-01", "1010, 2"));
        // A sits at level 2, so it has no ancestor at level 3 and gets no entry.
        assertEquals("{}", call("queryStructInfoByProIdAndLevel", String.valueOf(orgA), "2022-06-01", "1010, 3"));
    }

    @Test
    public void rootOfTheStructureAtADate() {
        // In 2019 ROOT has no child in 1010, so its struct is still a leaf; addOrg for A sets it
        // to no leaf from 2020-01-01.
        assertEquals("{\"id\":100000,\"number\":\"ROOT\",\"name\":\"集团\",\"parentorg\":0,\"level\":1,\"isleaf\":true}",
            ServiceHost.call("IHAOSStructProjectService queryRootByStructId [1010, \"2019-06-01\"]"));
        assertEquals("{}", ServiceHost.call("IHAOSStructProjectService queryRootByStructId [4242, \"2019-06-01\"]"));
    }

    @Test
    public void configRowsMatchEveryGivenCondition() {
        long project = addStructProject();
        String row = "{\"id\":%d,\"number\":\"SP5\",\"name\":\"项目架构\",\"otclassify\":1020,\"entitytype\":\"haos_x\",\"propkey\":\"org\",\"basedatatype\":\"%s\"}";
        String first = String.format(row, project, "haos_adminorghr");
        String second = String.format(row, project, "bos_org");
        // Each entry row of SP5 becomes one answer row, with the project's id, number, name and
        // otclassify next to the row's own fields.
        assertEquals("[" + first + "," + second + "]",
            ServiceHost.call("IHAOSStructProjectService queryStructProConfig [\"haos_x\", \"org\", 1020]"));
        // The optional fourth argument filters on basedatatype; otclassify 1010 matches neither
        // row.
        assertEquals("[" + second + "]", ServiceHost.call("IHAOSStructProjectService queryStructProConfig [\"haos_x\", \"org\", 1020, \"bos_org\"]"));
        assertEquals("[]", ServiceHost.call("IHAOSStructProjectService queryStructProConfig [\"haos_x\", \"org\", 1010]"));
        // The batch call runs each keyed condition and joins every match into one flat list, k1's
        // row before the 1010 project's own row; the keys do not appear in the answer.
        assertEquals("[" + second + ",{\"id\":1010,\"number\":\"1010_S\",\"name\":\"行政组织架构\",\"otclassify\":1010,\"entitytype\":\"haos_adminorghr\","
            + "\"propkey\":\"parentorg\",\"basedatatype\":\"haos_adminorghr\"}]",
            ServiceHost.call("IHAOSStructProjectService batchQueryStructProConfig [{\"k1\": {\"entityType\": \"haos_x\", \"propKey\": \"org\", "
                + "\"otClassify\": 1020, \"baseDataType\": \"bos_org\"}, \"k2\": {\"entityType\": \"haos_adminorghr\", \"propKey\": \"parentorg\", \"otClassify\": 1010}}]"));
        assertEquals("[]", ServiceHost.call("IHAOSStructProjectService batchQueryStructProConfig [{}]"));
    }

    @Test
    public void structProjectsByIdLeaveOutUnknownIds() {
        // Ids with no struct project, such as 4242, are left out rather than mapped to a value.
        assertEquals("{\"1010\":{\"id\":1010,\"number\":\"1010_S\",\"name\":\"行政组织架构\",\"otclassify\":1010,\"rootorg\":100000,\"enable\":\"1\"}}",
            ServiceHost.call("IHAOSStructProjectService queryStructProjectById [[1010, 4242]]"));
        assertEquals("{}", ServiceHost.call("IHAOSStructProjectService queryStructProjectById [[]]"));
    }

    private static String call(String method, String orgIds, String date, String rest) {
        // The host call has the form [[orgIds], "date", rest]; an empty orgIds string sends an
        // empty id list.
        return ServiceHost.call("IHAOSStructProjectService " + method + " [[" + orgIds + "], \"" + date + "\", " + rest + "]");
    }

    /** a new org under parent from bsed, with its struct object in 1010; the parent's struct is no leaf from then on */
    private static long addOrg(String number, String name, long parent, int level, String longNumber, String bsed) {
        // One date is used as the establishment date, as the start of both first versions and as
        // the date the parent stops being a leaf.
        Date from = DynamicObject.toDate(bsed);
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("haos_adminorghr");
        org.set("number", number);
        org.set("name", name);
        org.set("parentorg", parent);
        org.set("establishmentdate", from);
        org.set("enable", "1");
        // The struct object refers to the org by this boid, and the tests use it as the org id.
        long boid = HisVersionService.addNew(org, from).getLong("boid");
        DynamicObject struct = BusinessDataServiceHelper.newDynamicObject("haos_adminorgstruct");
        struct.set("adminorg", boid);
        struct.set("parentorg", parent);
        struct.set("structproject", 1010L);
        struct.set("level", level);
        struct.set("isleaf", true);
        struct.set("structlongnumber", longNumber);
        struct.set("enable", "1");
        HisVersionService.addNew(struct, from);
        // The parent's struct gets a version from the same date with isleaf false, which is why
        // ROOT reads as a leaf in 2019 and not later.
        HisVersionService.newVersion("haos_adminorgstruct", structBoid(parent), from, parentStruct -> parentStruct.set("isleaf", false));
        return boid;
    }

    private static long structBoid(long org) {
        // Only the current version of the org's struct is read; get(0) fails if the org has none.
        return EntityStore.query("haos_adminorgstruct", new QFilter[]{new QFilter("adminorg", "=", org),
            new QFilter("iscurrentversion", "=", "1")}, null).get(0).getLong("boid");
    }

    private static long addStructProject() {
        // The two entry rows differ only in basedatatype, so a filter on that field tells them
        // apart.
        DynamicObject project = SerializationUtils.fromMap(EntityStore.type("haos_structproject"), JSON.parseObject("{\"number\": \"SP5\", "
            + "\"name\": \"项目架构\", \"enable\": \"1\", \"otclassify\": 1020, \"entryentity\": [{\"entitytype\": \"haos_x\", \"propkey\": \"org\", "
            + "\"basedatatype\": \"haos_adminorghr\"}, {\"entitytype\": \"haos_x\", \"propkey\": \"org\", \"basedatatype\": \"bos_org\"}]}"));
        EntityStore.save(project);
        // The id is read after the save.
        return project.getLong("id");
    }
}
