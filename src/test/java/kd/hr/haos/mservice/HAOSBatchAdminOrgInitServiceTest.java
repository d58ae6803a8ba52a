/*
 * Drives the org-init service's execute method one step at a time and checks both the JSON reply
 * and the stored entities. Each call passes the step name, a header carrying the batch number, a
 * target, and the rows, all in one JSON argument list. validate returns errors keyed by initkey.
 * save writes orgs and their companion records tagged with the batch number at initstatus 0.
 * changeStatus makes a saved batch effective, and rollback removes it. Each test uses its own
 * batch number, so rows found by initbatch belong to that test alone.
 */
package kd.hr.haos.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.EntityStore;
import kd.bos.orm.query.QFilter;
import kd.bos.service.host.ServiceHost;

/**
 * The init framework hands the service a batch of rows ROOT > {p}HQ > {p}HR, {p}FIN (disabled) and runs its steps.
 */
public class HAOSBatchAdminOrgInitServiceTest {

    /**
     * Three init rows under prefix p: HQ under ROOT, HR under HQ, and FIN under HQ with enable 0.
     * The result is a JSON array, and callers strip its brackets to splice in more rows.
     */
    private static String rows(String p) {
        return "[" + row(1, p + "HQ", "总部", "ROOT", "") + "," + row(2, p + "HR", "人力", p + "HQ", "") + ","
            + row(3, p + "FIN", "财务", p + "HQ", ",\"enable\":\"0\"") + "]";
    }

    /**
     * Builds one init row object. extra must be empty or start with a comma, because it is
     * appended right after adminorgtype and before the closing brace.
     */
    private static String row(int key, String number, String name, String parent, String extra) {
        return "{\"initkey\":" + key + ",\"number\":\"" + number + "\",\"name\":\"" + name + "\",\"parentorg\":\"" + parent
            + "\",\"establishmentdate\":\"2024-01-01\",\"adminorgtype\":1030" + extra + "}";
    }

    /**
     * target and rows are pasted in as raw JSON, so a string target needs its own quotes and the
     * literal null passes no value. batch is used as both batchNumber and execTaskId.
     */
    private static JSONObject step(String step, long batch, String target, String rows) {
        return JSON.parseObject(ServiceHost.call("kd.hr.haos.mservice.HAOSBatchAdminOrgInitService execute [\"" + step
            + "\",{\"batchNumber\":" + batch + ",\"execTaskId\":" + batch + "}," + target + "," + rows + "]"));
    }

    /**
     * Returns all rows of the entity whose field equals value, in no given order.
     */
    private static List<DynamicObject> rowsOf(String entity, String field, Object value) {
        return EntityStore.query(entity, new QFilter[]{new QFilter(field, "=", value)}, null);
    }

    @Test
    public void validateReportsErrorsUnderTheirInitKeys() {
        // Each of the seven rows is built to trip certain checks. Row 2 has no number, row 3 names
        // an unknown parent, and row 4 is its own parent with a bad enable value. Row 5 repeats
        // row 1's number and name under the same parent, row 6 reuses an existing number, and row
        // 7 hangs under the rejected row 4.
        JSONObject out = step("validate", 9100L, "null", "[" + row(1, "V-HQ", "总部", "ROOT", "") + "," + row(2, "", "空", "V-HQ", "")
            + "," + row(3, "V-X", "X", "NOPE", "") + "," + row(4, "V-Y", "Y", "V-Y", ",\"enable\":\"5\"") + ","
            + row(5, "V-HQ", "总部", "ROOT", "") + "," + row(6, "ROOT", "集团2", "", "") + "," + row(7, "V-Z", "Z", "V-Y", "") + "]");
        JSONObject errors = out.getJSONObject("errorMsgs");
        assertEquals("编码不能为空", errors.getString("2"));
        assertEquals("上级组织不存在：NOPE", errors.getString("3"));
        // Several errors on one row are joined with semicolons.
        assertEquals("上级组织不能是自己;上下级关系形成循环;启用状态只能是1或0", errors.getString("4"));
        // Row 1 is flagged even though it came first; the total of seven errors shows that row 5
        // carries an error as well.
        assertEquals("编码在本批次中重复：V-HQ;同一上级下名称重复：总部", errors.getString("1"));
        assertEquals("编码已存在：ROOT", errors.getString("6"));
        // A row whose parent failed validation is reported as if that parent did not exist.
        assertEquals("上级组织不存在：V-Y", errors.getString("7"));
        assertEquals(7, errors.size());
        assertEquals(0, out.getJSONObject("successMsgs").size());
    }

    @Test
    public void saveWritesPendingOrgsThenChangeStatusMakesThemEffective() {
        // rows("S-") without its brackets gives the three valid rows. S-BAD names an unknown
        // parent and S-SUB's parent is the rejected S-BAD, so five rows go in and three are saved.
        JSONObject out = step("save", 9101L, "null", "[" + rows("S-").substring(1, rows("S-").length() - 1) + ","
            + row(4, "S-BAD", "坏", "NOPE", "") + "," + row(5, "S-SUB", "下", "S-BAD", "") + "]");
        assertEquals("上级组织不存在：NOPE", out.getJSONObject("errorMsgs").getString("4"));
        assertEquals("上级组织不存在：S-BAD", out.getJSONObject("errorMsgs").getString("5"));
        // successMsgs maps each saved initkey to the new org id.
        long hq = out.getJSONObject("successMsgs").getLongValue("1");
        long fin = out.getJSONObject("successMsgs").getLongValue("3");
        List<DynamicObject> details = rowsOf("haos_adminorgdetail", "initbatch", 9101L);
        // The three saved orgs produce six detail rows, all still at initstatus 0, plus one
        // business file and one change record each.
        assertEquals(6, details.size());
        details.forEach(dy -> assertEquals("0", dy.getString("initstatus")));
        assertEquals(3, rowsOf("haos_orgbusinessfile", "initbatch", 9101L).size());
        assertEquals(3, rowsOf("homs_orgchgrecord", "initbatch", 9101L).size());
        // FIN's version gets one change-summary row, and the first entry of its change record has
        // change scene 1040.
        long finVersion = AdminOrgTestData.versionId(fin, "2024-01-01");
        assertEquals(1, rowsOf("haos_changetransum", "afterorg", finVersion).size());
        assertEquals(1040L, rowsOf("homs_orgchgrecord", "adminorg", fin).get(0)
            .getDynamicObjectCollection("orgchgentry").get(0).getLong("changescene.id"));

        // Target "2" moves the whole batch to initstatus 2; this step takes no rows.
        step("changeStatus", 9101L, "\"2\"", "null");
        rowsOf("haos_adminorgdetail", "initbatch", 9101L).forEach(dy -> assertEquals("2", dy.getString("initstatus")));
        rowsOf("haos_adminorgstruct", "initbatch", 9101L).forEach(dy -> assertEquals("2", dy.getString("initstatus")));
        // Once the status changes, HQ exists in bos_org under 100000. Its structure rows are all
        // non-leaf because HR and FIN sit below it. Each org's strategy takes enable from its init
        // row: 1 when the row has no enable, 0 for FIN.
        assertEquals("S-HQ", rowsOf("bos_org", "id", hq).get(0).getString("number"));
        assertEquals(100000L, rowsOf("bos_org", "id", hq).get(0).getLong("parent.id"));
        assertTrue(rowsOf("haos_adminorgstruct", "adminorg", hq).stream().noneMatch(dy -> dy.getBoolean("isleaf")));
        assertEquals("1", rowsOf("haos_orgstrategy", "org", hq).get(0).getString("enable"));
        assertEquals("0", rowsOf("haos_orgstrategy", "org", fin).get(0).getString("enable"));
        // The info query on 2024-05-01 returns HQ's structure long number, built from ROOT down
        // and joined with "!".
        JSONObject info = JSON.parseObject(ServiceHost.call("IHAOSBatchAdminOrgInfoQueryService adminOrgInfoQuery [[" + hq + "],\"2024-05-01\"]"));
        assertEquals("ROOT!S-HQ", info.getJSONObject(String.valueOf(hq)).getString("structlongnumber"));
    }

    @Test
    public void rollbackRemovesThePendingBatchInBothTransactionModes() {
        // Runs the same scenario with openNewTX false on batch 9102, then true on batch 9103. The
        // value is set as a JVM system property only around the rollback call and is cleared in
        // finally, so it does not leak into later steps or tests.
        for (String openNewTX : new String[]{"false", "true"}) {
            long batch = "true".equals(openNewTX) ? 9103L : 9102L;
            JSONObject out = step("save", batch, "null", rows("R" + batch + "-"));
            long hq = out.getJSONObject("successMsgs").getLongValue("1");
            long version = AdminOrgTestData.versionId(hq, "2024-01-01");
            // Adds a t_org_org row with HQ's id; after the rollback, bos_org must have no row for
            // that id.
            EntityStore.execute("insert into t_org_org (fid, fnumber) values (?, ?)", new Object[]{hq, "R"});
            System.setProperty("openNewTX", openNewTX);
            try {
                step("rollback", batch, "null", "null");
            } finally {
                System.clearProperty("openNewTX");
            }
            // Every batch-tagged entity must be empty after the rollback, along with the
            // change-summary and operation-detail rows keyed by HQ's version. The entity name
            // serves as the assertion message, so a failure names the table.
            for (String entity : new String[]{"haos_adminorgdetail", "haos_adminorgstruct", "haos_orgbusinessfile", "homs_orgchgrecord"}) {
                assertEquals(entity, 0, rowsOf(entity, "initbatch", batch).size());
            }
            assertEquals(0, rowsOf("bos_org", "id", hq).size());
            assertEquals(0, rowsOf("haos_changetransum", "afterorg", version).size());
            assertEquals(0, rowsOf("haos_changeoperdetail", "afterorg", version).size());
        }
    }

    @Test
    public void aFailedStatusChangeOrRollbackFailsTheStepAndKeepsTheBatch() {
        // Sets OrgInitPageSIze to "x" so that changeStatus fails. The finally block restores it to
        // 1000, the value the config-param test expects.
        long hq = step("save", 9104L, "null", rows("F-")).getJSONObject("successMsgs").getLongValue("1");
        EntityStore.execute("update t_haos_odcconfigparam set fvalue = ? where fnumber = ?", new Object[]{"x", "OrgInitPageSIze"});
        try {
            assertTrue(step("changeStatus", 9104L, "\"2\"", "null").containsKey("error"));
        } finally {
            EntityStore.execute("update t_haos_odcconfigparam set fvalue = ? where fnumber = ?", new Object[]{"1000", "OrgInitPageSIze"});
        }
        // The failed changeStatus leaves every detail row at initstatus 0 and writes no strategy.
        rowsOf("haos_adminorgdetail", "initbatch", 9104L).forEach(dy -> assertEquals("0", dy.getString("initstatus")));
        assertEquals(0, rowsOf("haos_orgstrategy", "org", hq).size());

        // A t_org_org row for HQ, plus a referencing row in a scratch table, makes the rollback
        // fail. The table is dropped in finally so the last rollback below can succeed.
        EntityStore.execute("insert into t_org_org (fid, fnumber) values (?, ?)", new Object[]{hq, "F"});
        EntityStore.execute("create table t_test_orgref (forgid bigint references t_org_org (fid))", null);
        try {
            EntityStore.execute("insert into t_test_orgref (forgid) values (?)", new Object[]{hq});
            assertTrue(step("rollback", 9104L, "null", "null").containsKey("error"));
        } finally {
            EntityStore.execute("drop table t_test_orgref", null);
        }
        // The failed rollback keeps all six detail rows and the org. Once the blocking reference
        // is gone, a second rollback clears the batch.
        assertEquals(6, rowsOf("haos_adminorgdetail", "initbatch", 9104L).size());
        assertEquals(1, rowsOf("bos_org", "id", hq).size());
        step("rollback", 9104L, "null", "null");
        assertEquals(0, rowsOf("haos_adminorgdetail", "initbatch", 9104L).size());
    }
}
