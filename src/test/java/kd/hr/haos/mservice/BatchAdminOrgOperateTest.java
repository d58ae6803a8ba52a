/*
 * Integration tests that drive IHAOSBatchAdminOrgOperateService through ServiceHost.call. Each
 * call is a line of method name plus JSON argument array, and the reply is parsed as JSON. The
 * tests check the reply fields (errorCode, message, data) and also the stored versions, read with
 * HisVersionService.versionAt. Each test makes its own orgs under the root boid 100000, using
 * numbers unique to that test. Versions are read on both sides of an effective date to show where
 * a new version begins.
 */
package kd.hr.haos.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.host.ServiceHost;
import kd.hr.hbp.business.domain.service.newhismodel.HisVersionService;

public class BatchAdminOrgOperateTest {

    /**
     * The trailing space separates the service name from the method name appended after it.
     */
    private static final String OPERATE = "IHAOSBatchAdminOrgOperateService ";

    private static JSONObject call(String line) {
        return JSON.parseObject(ServiceHost.call(line));
    }

    /**
     * extra is spliced raw inside the JSON object, so it must be empty or start with a comma, as
     * in ",\"orgid\":7301".
     */
    private static String addBill(String number, String name, long parentBoid, String effdt, String extra) {
        return "{\"$entity\":\"homs_orgfastchgadd\",\"number\":\"" + number + "\",\"name\":\"" + name + "\",\"parentorg\":{\"boid\":"
            + parentBoid + "},\"effdt\":\"" + effdt + "\",\"adminorgtype\":1030,\"org\":100000,\"index\":1" + extra + "}";
    }

    /** adds one enabled org under ROOT and returns its boid */
    private static long addOrg(String number, String effdt) {
        // The number is also used as the name, and data.success maps each number to the new boid.
        JSONObject result = call(OPERATE + "addNewWithEnableStatus [[" + addBill(number, number, 100000L, effdt, "") + "]]");
        return result.getJSONObject("data").getJSONObject("success").getLongValue(number);
    }

    private static DynamicObject versionAt(long boid, String date) {
        return HisVersionService.versionAt("haos_adminorghr", boid, DynamicObject.toDate(date));
    }

    @Test
    public void addNewCreatesOrgsAndReportsRowErrors() {
        // The second bill has an empty number, so it fails validation while the first one is
        // saved.
        JSONObject result = call(OPERATE + "addNew [[" + addBill("T3A1", "甲", 100000L, "2024-01-01", "") + ","
            + addBill("", "乙", 100000L, "2024-01-01", "") + "]]");
        // errorCode is false as soon as any row fails, even when other rows were saved.
        assertEquals(false, result.getBoolean("errorCode"));
        // For addNew, data is an array; the test expects the failed row first, keyed by its empty
        // number, and the saved row second, keyed by its number.
        assertEquals("编码不能为空。", result.getJSONArray("data").getJSONObject(0).getString(""));
        long boid = result.getJSONArray("data").getJSONObject(1).getLongValue("T3A1");
        DynamicObject version = versionAt(boid, "2024-01-01");
        assertEquals("甲", version.getString("name"));
        assertEquals(100000L, version.getLong("parentorg.id"));
    }

    @Test
    public void overSizedBatchIsRefusedByEveryForm() {
        StringBuilder bills = new StringBuilder();
        StringBuilder ids = new StringBuilder();
        // i runs from 0 to 1000 inclusive, giving 1001 rows and ids "1" to "1001", one more than
        // the limit of 1000.
        for (int i = 0; i <= 1000; i++) {
            bills.append(i == 0 ? "" : ",").append("{\"$entity\":\"homs_orgfastchgadd\"}");
            ids.append(i == 0 ? "" : ",").append('"').append(i + 1).append('"');
        }
        // The same 1001 rows feed all four forms. The rows are empty except for $entity, so the
        // size message expected below shows the size is checked before any row content.
        String[] calls = {"addNew [[" + bills + "]]", "change [[" + bills.toString().replace("chgadd", "chginfo") + "]]",
            "disable [[" + ids.toString().replace("\"", "") + "],null,null]", "disableNew [{\"orgIds\":[" + ids + "]}]"};
        for (String line : calls) {
            JSONObject result = call(OPERATE + line);
            assertEquals(false, result.getBoolean("errorCode"));
            assertEquals("单次处理的数据不能超过1000条。", result.getString("message"));
        }
    }

    @Test
    public void addNewWithEnableStatusUsesGivenOrGeneratedIdAndEnableSwitch() {
        // There are four rows: a given orgid 7301; a child of 7301 with billenable "0" and a
        // generated id; a negative orgid; and a parent 999 that has no org. The second row
        // succeeds, so a row may use as its parent an org created by an earlier row in the same
        // call.
        JSONObject result = call(OPERATE + "addNewWithEnableStatus [[" + addBill("T3B1", "甲", 100000L, "2024-01-01", ",\"orgid\":7301")
            + "," + addBill("T3B2", "乙", 7301L, "2024-02-01", ",\"billenable\":\"0\"") + ","
            + addBill("T3B3", "丙", 100000L, "2024-01-01", ",\"orgid\":-5") + "," + addBill("T3B4", "丁", 999L, "2024-01-01", "") + "]]");
        JSONObject data = result.getJSONObject("data");
        assertEquals(7301L, data.getJSONObject("success").getLongValue("T3B1"));
        long generated = data.getJSONObject("success").getLongValue("T3B2");
        // The version is read at 2024-03-01, after the row's 2024-02-01 effdt, and shows it was
        // saved disabled.
        assertEquals("0", versionAt(generated, "2024-03-01").getString("enable"));
        assertEquals("parameter orgid is wrong", data.getJSONObject("fail").getString("T3B3"));
        // A later call that reuses orgid 7301 fails because the first call already created it.
        JSONObject again = call(OPERATE + "addNewWithEnableStatus [[" + addBill("T3B5", "戊", 100000L, "2024-01-01", ",\"orgid\":7301") + "]]");
        assertEquals("orgid exist", again.getJSONObject("data").getJSONObject("fail").getString("T3B5"));
        assertEquals("上级行政组织不存在。", data.getJSONObject("fail").getString("T3B4"));
        // errorCode is false because two of the four rows failed.
        assertEquals(false, result.getBoolean("errorCode"));
    }

    @Test
    public void changeAndChangeParentMakeVersionsFromTheEffectiveDate() {
        long parent = addOrg("T3C1", "2024-01-01");
        long org = addOrg("T3C2", "2024-01-01");
        JSONObject result = call(OPERATE + "change [[{\"$entity\":\"homs_orgfastchginfo\",\"number\":\"T3C2\",\"name\":\"新名\","
            + "\"adminorg\":{\"boid\":" + org + "},\"parentorg\":{\"boid\":100000},\"effdt\":\"2024-06-01\"}]]");
        // A change with no failed rows answers errorCode true.
        assertEquals(true, result.getBoolean("errorCode"));
        // The day before effdt still shows the old name, and from effdt on the new name applies.
        assertEquals("T3C2", versionAt(org, "2024-05-31").getString("name"));
        assertEquals("新名", versionAt(org, "2024-06-01").getString("name"));

        String moveBill = "[[{\"$entity\":\"homs_orgfastchgparent\",\"number\":\"T3C2\",\"adminorg\":{\"boid\":" + org
            + "},\"parentorg\":{\"boid\":" + parent + "},\"effdt\":\"2024-07-01\"}]]";
        assertEquals(true, call(OPERATE + "changeParent " + moveBill).getBoolean("errorCode"));
        // From 2024-07-01 the parent is T3C1, and up to 2024-06-30 it is still the root.
        assertEquals(parent, versionAt(org, "2024-07-01").getLong("parentorg.id"));
        assertEquals(100000L, versionAt(org, "2024-06-30").getLong("parentorg.id"));
        // Sending the same move again is refused because the parent is already T3C1; for
        // changeParent, data is keyed by number.
        assertEquals("parent org no change", call(OPERATE + "changeParent " + moveBill).getJSONObject("data").getString("T3C2"));
    }

    @Test
    public void disableAndEnableFollowTheDateAndTheChildren() {
        long parent = addOrg("T3D1", "2024-01-01");
        JSONObject child = call(OPERATE + "addNewWithEnableStatus [[" + addBill("T3D2", "子", parent, "2024-01-01", "") + "]]");
        long childBoid = child.getJSONObject("data").getJSONObject("success").getLongValue("T3D2");

        // Disabling a parent whose child is still enabled is refused, and the reason is keyed by
        // the parent's number.
        JSONObject refused = call(OPERATE + "disable [[" + parent + "],null,\"2024-03-01\"]");
        assertTrue(refused.getJSONObject("data").getString("T3D1").contains("存在未停用的下级行政组织"));
        // A date three days ahead (now plus 3 × 86400000 ms) is refused as a whole, with a
        // top-level message instead of a per-row entry.
        assertEquals("The effdt cannot be in the future", call(OPERATE + "disable [[" + parent + "],null,\""
            + new java.text.SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L * 3)) + "\"]").getString("message"));
        assertEquals("Some org don't exist", call(OPERATE + "enable [[424242],null,null]").getString("message"));

        // The child is disabled first; only then does disabling the parent a month later succeed.
        assertEquals(true, call(OPERATE + "disable [[" + childBoid + "],null,\"2024-03-01\"]").getBoolean("errorCode"));
        assertEquals(true, call(OPERATE + "disable [[" + parent + "],null,\"2024-04-01\"]").getBoolean("errorCode"));
        // The parent stays enabled up to 2024-03-31 and is disabled from its 2024-04-01 date.
        assertEquals("1", versionAt(parent, "2024-03-31").getString("enable"));
        assertEquals("0", versionAt(parent, "2024-04-01").getString("enable"));

        // The parent is still disabled on 2024-05-01, so the child cannot be enabled until the
        // parent is.
        JSONObject enableChild = call(OPERATE + "enable [[" + childBoid + "],null,\"2024-05-01\"]");
        assertEquals("上级行政组织在生效日期未启用。", enableChild.getJSONObject("data").getString("T3D2"));
        assertEquals(true, call(OPERATE + "enable [[" + parent + "],null,\"2024-05-01\"]").getBoolean("errorCode"));
        assertEquals("1", versionAt(parent, "2024-05-01").getString("enable"));
    }

    @Test
    public void disableNewChecksSceneAndReason() {
        long org = addOrg("T3E1", "2024-01-01");
        // ids is an unclosed JSON object prefix; each call appends its remaining fields and the
        // closing brace.
        String ids = "{\"orgIds\":[\"" + org + "\"]";
        // Scene 1030 is refused; the message names 1040 as a valid example.
        assertEquals("The changeType of changeScene is not correct (eg. 1040L) ",
            call(OPERATE + "disableNew [" + ids + ",\"changeScene\":\"1030\"}]").getString("message"));
        assertEquals("The changeReason is not in changeScene",
            call(OPERATE + "disableNew [" + ids + ",\"changeScene\":\"1040\",\"changeReason\":\"9999\"}]").getString("message"));
        // A slash-separated date fails the yyyy-MM-dd check.
        assertEquals("effectDate must be YYYY-MM-dd", call(OPERATE + "disableNew [" + ids + ",\"effectDate\":\"2024/01/02\"}]").getString("message"));
        JSONObject result = call(OPERATE + "disableNew [" + ids + ",\"changeScene\":\"1040\",\"changeReason\":\"1020\","
            + "\"changeDescription\":\"撤销\",\"effectDate\":\"2024-10-01\"}]");
        assertEquals(true, result.getBoolean("errorCode"));
        // The org is disabled from the requested effectDate.
        assertEquals("0", versionAt(org, "2024-10-01").getString("enable"));
    }

    @Test
    public void changeWithEnableStatusSwitchesStatusAfterTheDisableCheck() {
        long parent = addOrg("T3F1", "2024-01-01");
        call(OPERATE + "addNewWithEnableStatus [[" + addBill("T3F2", "子", parent, "2024-01-01", "") + "]]");
        // The bill renames the org and sets billenable "0", so the change and the disable happen
        // in one step.
        String bill = "[[{\"$entity\":\"homs_orgfastchginfo\",\"number\":\"T3F1\",\"name\":\"改\",\"adminorg\":{\"boid\":" + parent
            + "},\"parentorg\":{\"boid\":100000},\"effdt\":\"2024-06-01\",\"billenable\":\"0\"}]]";
        JSONObject refused = call(OPERATE + "changeWithEnableStatus " + bill);
        // The refusal comes from the child being enabled, and the name at effdt is unchanged, so
        // neither the rename nor the status change was applied.
        assertTrue(refused.getJSONObject("data").getString("T3F1").contains("存在未停用的下级行政组织"));
        assertEquals("T3F1", versionAt(parent, "2024-06-01").getString("name"));

        long single = addOrg("T3F3", "2024-01-01");
        // The same bill is retargeted to a childless org by swapping its number and boid in the
        // text.
        assertEquals(true, call(OPERATE + "changeWithEnableStatus " + bill.replace("T3F1", "T3F3").replace(String.valueOf(parent),
            String.valueOf(single))).getBoolean("errorCode"));
        DynamicObject changed = versionAt(single, "2024-06-01");
        assertEquals("改", changed.getString("name"));
        assertEquals("0", changed.getString("enable"));
        // Without billenable, the row is refused with a per-row message keyed by its number.
        assertEquals("billenable must not be blank", call(OPERATE + "changeWithEnableStatus " + bill.replace(",\"billenable\":\"0\"", ""))
            .getJSONObject("data").getString("T3F1"));
    }

    @Test
    public void mapFacadeTurnsMapsIntoBills() {
        // The test facade takes plain maps: references are bare ids instead of {"boid":...} and no
        // $entity is given. The second row has no parentorg, so it fails like a missing parent.
        JSONObject added = call("IHAOSBatchAdminOrgOperateServiceTest addNewWithEnableStatus [[{\"number\":\"T3G1\",\"name\":\"甲\","
            + "\"parentorg\":100000,\"effdt\":\"2024-01-01\",\"adminorgtype\":1030,\"org\":100000,\"index\":1},{\"number\":\"T3G3\","
            + "\"name\":\"乙\",\"effdt\":\"2024-01-01\",\"adminorgtype\":1030,\"org\":100000,\"index\":1}]]");
        long org = added.getJSONObject("data").getJSONObject("success").getLongValue("T3G1");
        assertEquals("上级行政组织不存在。", added.getJSONObject("data").getJSONObject("fail").getString("T3G3"));
        long parent = addOrg("T3G2", "2024-01-01");
        JSONObject moved = call("IHAOSBatchAdminOrgOperateServiceTest changeParentWithEnableStatus [[{\"number\":\"T3G1\",\"adminorg\":"
            + org + ",\"parentorg\":" + parent + ",\"effdt\":\"2024-02-01\",\"billenable\":\"1\"}]]");
        assertEquals(true, moved.getBoolean("errorCode"));
        assertEquals(parent, versionAt(org, "2024-02-01").getLong("parentorg.id"));
        // The org was created from 2024-01-01, so there is no version the day before.
        assertNull(versionAt(org, "2023-12-31"));
    }
}
