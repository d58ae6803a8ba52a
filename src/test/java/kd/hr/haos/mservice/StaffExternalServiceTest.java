/*
 * Drives the staff plan service end to end through ServiceHost.call, sending JSON argument text
 * and comparing the JSON answers. The class setup builds org A under org 100000, org B under A, a
 * position on A, and one enabled plan on A. It keeps their ids in static fields that every test
 * reads. Each test but the past-month one works on that same plan, so what one test saves stays
 * visible to the others, and JUnit does not fix their run order. The helpers change, query and
 * call build a payload, read a plan back and send a method call.
 */
package kd.hr.haos.mservice;

import static kd.hr.haos.mservice.StaffTestData.save;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.service.host.ServiceHost;

/**
 * A monthly staff plan of 2099 by position on org A and its sub-org B; A has position P.
 */
public class StaffExternalServiceTest {

    /**
     * Ids returned by the saves in createStaffPlan; they stay zero until that setup has run.
     */
    private static long orgA;
    private static long orgB;
    private static long position;
    private static long staff;

    @BeforeClass
    public static void createStaffPlan() {
        orgA = AdminOrgTestData.addOrg("ST13A", "编制甲", 100000L, "2024-01-01");
        // B takes A's id as its parent, so the plan on A covers a two-level tree whose sub-org row
        // is B.
        orgB = AdminOrgTestData.addOrg("ST13B", "编制乙", orgA, "2024-01-01");
        position = save("hbpm_dutyworkroles", "\"number\": \"ST13P\", \"name\": \"岗\", \"enable\": \"1\", \"adminorg\": " + orgA);
        // A far-future year keeps every month of this plan editable; the past-month test uses an
        // earlier year to get the opposite.
        staff = plan("ST13", "2099-01-01", "1");
    }

    private static long plan(String number, String year, String enable) {
        // Every plan sits on org A with the same cycle, control strategy "1" and dimension 1010,
        // which change repeats as staffDimensionIdList. Only number, year and enable vary, and the
        // id comes back from StaffTestData.save.
        return save("haos_staff", "\"number\": \"" + number + "\", \"org\": " + orgA + ", \"staffcycle\": 1040, \"year\": \"" + year
            + "\", \"enable\": \"" + enable + "\", \"staffcontrolstrategy\": \"1\", \"staffdimension\": [1010]");
    }

    @Test
    public void queryAnswersThePlanWithItsOrgTree() {
        JSONObject plan = query(staff);
        JSONArray useOrgs = plan.getJSONArray("useOrgEntryBoList");
        // One use-org row per org in the tree: A first, then B, whose parentEntryId points at A's
        // entryId.
        assertEquals(2, useOrgs.size());
        JSONObject a = useOrgs.getJSONObject(0);
        assertEquals(orgA, a.getLongValue("adminOrgBoId"));
        assertEquals(true, a.getBoolean("hasSub"));
        assertEquals(a.getLong("entryId"), useOrgs.getJSONObject(1).getLong("parentEntryId"));
        assertEquals("1", plan.getString("staffStatus"));
        // An id with no plan and a disabled plan (enable "0") both fail with data null and a
        // message instead of throwing.
        assertEquals("{\"data\":null,\"message\":\"staffid填写有误，没有此编制信息；\",\"success\":false}", call("queryStaffById", "99999"));
        assertEquals("{\"data\":null,\"message\":\"不允许查询禁用的编制信息；\",\"success\":false}",
            call("queryStaffById", String.valueOf(plan("ST13X", "2099-01-01", "0"))));
    }

    @Test
    public void validateAnswersTheCheckMessagesAndSavesNothing() {
        // An out-of-range control strategy is rejected by validateStaff with the range message.
        assertEquals("{\"data\":null,\"message\":\"使用组织中的控编方式填写的值超出可填范围；\",\"success\":false}",
            call("validateStaff", change(staff, orgB, "\"staffControlStrategy\": \"9\"")));
        assertEquals("{\"data\":null,\"message\":null,\"success\":true}", call("validateStaff", change(staff, orgB, "\"monthStaff4\": 7")));
        // The accepted month value was only checked: reading the plan back shows B's monthStaff4
        // unchanged.
        assertNotEquals(Integer.valueOf(7), query(staff).getJSONArray("useOrgEntryBoList").getJSONObject(1).getInteger("monthStaff4"));
        assertEquals("{\"data\":null,\"message\":null,\"success\":true}", call("validateStaff", change(staff, orgA, "\"yearStaffNumWithSub\": 5")));
        // The sent hasSub flag does not count: B has no sub-org in the tree, so a yearly total
        // with sub-orgs is refused for B while it was accepted for A.
        assertEquals("{\"data\":null,\"message\":\"当前组织没有下级，不允许修改年度编制总额；\",\"success\":false}",
            call("validateStaff", change(staff, orgB, "\"yearStaffNumWithSub\": 5, \"hasSub\": true")));
    }

    @Test
    public void saveMergesTheChangeIntoThePlanAndItsDetails() {
        String positionRow = "\"positionDimensionBoList\": [{\"adminOrgBoId\": " + orgA + ", \"keyFieldId\": " + position + ", \"monthStaff3\": 1}]";
        String success = "{\"data\":null,\"message\":null,\"success\":true}";
        assertEquals(success, call("saveStaff", change(staff, orgA, "\"monthStaff3\": 2")));
        JSONObject a = query(staff).getJSONArray("useOrgEntryBoList").getJSONObject(0);
        assertEquals(2, a.getIntValue("monthStaff3"));
        // The position created on A already appears in A's position rows before any position row
        // was saved to the plan.
        assertEquals(position, a.getJSONArray("positionDimensionBoList").getJSONObject(0).getLongValue("keyFieldId"));
        assertEquals(success, call("saveStaff", change(staff, orgA, positionRow)));
        a = query(staff).getJSONArray("useOrgEntryBoList").getJSONObject(0);
        // Saving only a position row keeps A's own monthStaff3 at 2: the change is merged, and
        // fields left out are kept.
        assertEquals(2, a.getIntValue("monthStaff3"));
        assertEquals(1, a.getJSONArray("positionDimensionBoList").getJSONObject(0).getIntValue("monthStaff3"));
        // The usage query takes a date and org ids. A March date picks monthStaff3, so A's
        // staffCount is the 2 saved above.
        JSONObject figures = JSON.parseObject(ServiceHost.call("IHAOSStaffService queryUseStaffInfo [\"2099-03-10\", [" + orgA + "]]"));
        assertEquals(2, figures.getJSONObject("data").getJSONObject(String.valueOf(orgA)).getIntValue("staffCount"));
        // An adminOrgBoId that is not in the plan's tree fails the whole save.
        assertEquals("{\"data\":null,\"message\":\"编制信息内不存在adminOrgBoId为[12345]的组织；\",\"success\":false}",
            call("saveStaff", change(staff, 12345L, "\"monthStaff3\": 9")));
        // changeType "2" on a job row counts as deleting a dimension row, which an enabled plan
        // refuses.
        assertEquals("{\"data\":null,\"message\":\"已启用的编制信息不允许删除多维分录；\",\"success\":false}", call("saveStaff",
            change(staff, orgA, "\"jobDimensionBoList\": [{\"adminOrgBoId\": " + orgA + ", \"keyFieldId\": 1, \"changeType\": \"2\"}]")));
    }

    @Test
    public void saveUpdatesAJobRowByItsKeyAndKeepsDimensionsLeftOut() {
        long job = save("hbjm_jobhr", "\"number\": \"ST13J\", \"name\": \"职\", \"enable\": \"1\"");
        // The job row has no adminOrgBoId, only keyFieldId. %s optionally inserts a
        // staffDimensionIdList, and %d sets monthStaff5.
        String jobRow = "{\"staffId\": " + staff + ", \"useOrgEntryBoList\": [{\"adminOrgBoId\": " + orgB
            + ", %s\"jobDimensionBoList\": [{\"keyFieldId\": " + job + ", \"monthStaff5\": %d}]}]}";
        String success = "{\"data\":null,\"message\":null,\"success\":true}";
        assertEquals(success, call("saveStaff", String.format(jobRow, "\"staffDimensionIdList\": [1020], ", 1)));
        // The second save leaves the dimension list out and changes only the month value of the
        // same job.
        assertEquals(success, call("saveStaff", String.format(jobRow, "", 2)));
        JSONObject b = query(staff).getJSONArray("useOrgEntryBoList").getJSONObject(1);
        // The omitted list keeps the earlier [1020], and the job row count stays 1, so the row was
        // matched by keyFieldId rather than appended.
        assertEquals("[1020]", b.getString("staffDimensionIdList"));
        assertEquals(1, b.getJSONArray("jobDimensionBoList").size());
        assertEquals(2, b.getJSONArray("jobDimensionBoList").getJSONObject(0).getIntValue("monthStaff5"));
    }

    @Test
    public void pastMonthsAreLockedUnlessTheAppParameterAllows() {
        long past = plan("ST13Y", "2024-01-01", "1");
        // The first and the last month are both refused, so every month of the earlier year counts
        // as past.
        assertEquals("{\"data\":null,\"message\":\"不能修改过往月份编制数；\",\"success\":false}", call("saveStaff", change(past, orgB, "\"monthStaff1\": 4")));
        assertEquals("{\"data\":null,\"message\":\"不能修改过往月份编制数；\",\"success\":false}", call("saveStaff", change(past, orgB, "\"monthStaff12\": 4")));
        // Setting the haos parameter staffpastmonthmodify to true on org A lifts the lock; the
        // parameter row is left saved afterwards.
        save("bos_appparameter", "\"app\": \"haos\", \"org\": " + orgA + ", \"paramkey\": \"staffpastmonthmodify\", \"value\": \"true\"");
        assertEquals("{\"data\":null,\"message\":null,\"success\":true}", call("saveStaff", change(past, orgB, "\"monthStaff1\": 4")));
    }

    /**
     * Builds one use-org row for orgBoId. fields is spliced in as raw JSON members and must not
     * end in a comma. For example, change(5, 7, "\"monthStaff4\": 7") gives {"staffId": 5,
     * "useOrgEntryBoList": [{"adminOrgBoId": 7, "staffDimensionIdList": [1010], "monthStaff4":
     * 7}]}.
     */
    private static String change(long staffId, long orgBoId, String fields) {
        return "{\"staffId\": " + staffId + ", \"useOrgEntryBoList\": [{\"adminOrgBoId\": " + orgBoId + ", \"staffDimensionIdList\": [1010], "
            + fields + "}]}";
    }

    /**
     * Returns only the data part. A failure answer has data null, so callers must pass the id of
     * an existing enabled plan.
     */
    private static JSONObject query(long staffId) {
        return JSON.parseObject(call("queryStaffById", String.valueOf(staffId))).getJSONObject("data");
    }

    private static String call(String method, String args) {
        // args is placed inside a JSON array, so a single object or number text becomes the
        // method's one argument.
        return ServiceHost.call("IStaffExternalService " + method + " [" + args + "]");
    }
}
