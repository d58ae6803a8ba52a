/*
 * Drives the staff occupation service's Try, confirm and cancel steps through ServiceHost by class
 * name, and drives the offer test form through FormHost. Each check looks at the raw answer string
 * and at the haos_orgusestaffdetail rows of one bill. A successful Try answers the string "null",
 * a refused one a JSON error object, and confirm answers "{}". The one-time setup builds the staff
 * plan that all three tests share. Each test uses its own block of bill ids (124x, 1241x, 1242x),
 * so rows(...) in one test never picks up another test's rows.
 */
package kd.hr.haos.mservice;

import static kd.hr.haos.mservice.StaffTestData.save;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;
import kd.bos.service.host.ServiceHost;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The staff TCC participant reached by class name, and the offer test form. Org A has 2 places in May 2025 (employee 12201
 * holds one), org B 1; labor type "intern" is a special rule.
 */
public class HAOSStaffUseServiceTest {

    /**
     * Boids set once by createStaffPlan and read by every test; intern is the labor-relation type
     * named by the special rule.
     */
    private static long orgA;
    private static long orgB;
    private static long intern;

    @BeforeClass
    public static void createStaffPlan() {
        orgA = AdminOrgTestData.addOrg("ST12A", "占编甲", 100000L, "2025-01-01");
        orgB = AdminOrgTestData.addOrg("ST12B", "占编乙", 100000L, "2025-01-01");
        intern = save("hbss_laborreltype", "\"number\": \"ST12L\", \"name\": \"实习\", \"enable\": \"1\"");
        // Because this rule names the intern type, a Try that carries laborRelTypeId = intern
        // creates no row, as the first test shows in org B.
        save("haos_staffspecialrule", "\"laborreltype\": " + intern + ", \"enable\": \"1\"");
        long staff = save("haos_staff", "\"number\": \"ST12\", \"org\": " + orgA + ", \"staffcycle\": 1040, \"year\": \"2025-01-01\", \"enable\": \"1\"");
        for (long org : new long[]{orgA, orgB}) {
            // monthstaff5 is 2 for org A and 1 for org B, the place counts the tests run into;
            // both use-org rows point at the single staff record saved above.
            save("haos_useorgdetail", "\"staff\": " + staff + ", \"useorg\": " + org + ", \"useorgbo\": " + org + ", \"controlstrategy\": \"1\", \"monthstaff5\": "
                + (org == orgA ? 2 : 1));
        }
        // The position row must exist before the sync. The sync then gives employee 12201 an
        // occupation row in A, which fills the first of A's two places.
        save("hrpi_empposorgrel", "\"person\": 12101, \"depemp\": 12201, \"adminorg\": " + orgA + ", \"startdate\": \"2025-01-01\", \"enddate\": \"2999-12-31\"");
        ServiceHost.call("IHAOSStaffService syncOnePersonStaff [12101, \"2025-01-01\"]");
    }

    @Test
    public void tryHoldsAPlaceThatConfirmKeepsAndCancelGivesBack() {
        // The Try holds the place with datastatus 0 until confirm.
        assertEquals("null", tcc("Try", 12401, "\"candidateId\": 12301, \"orgTeamId\": " + orgA));
        assertEquals("candidate=12301,datastatus=0;", rows(12401));
        // A's two places are now 12201 and the held 12301, so a second candidate is refused with
        // overStaff even before 12301 is confirmed.
        assertEquals("{\"error\":\"overStaff\"}", tcc("Try", 12402, "\"candidateId\": 12302, \"orgTeamId\": " + orgA));
        // Confirm turns the held row into datastatus 1 without adding a row.
        assertEquals("{}", tcc("confirm", 12401, "\"candidateId\": 12301, \"orgTeamId\": " + orgA));
        assertEquals("candidate=12301,datastatus=1;", rows(12401));
        // the employee leaves: no place is held, confirm ends his occupation the day before
        assertEquals("null", tcc("Try", 12403, "\"depEmpId\": 12201, \"orgTeamId\": " + orgA + ", \"changeEventNumber\": \"1070_S\""));
        assertEquals("{}", tcc("confirm", 12403, "\"depEmpId\": 12201, \"orgTeamId\": " + orgA + ", \"changeEventNumber\": \"1070_S\""));
        // Every call uses effDate 2025-05-10, so the leaver's row ends on 2025-05-09.
        assertEquals(java.sql.Date.valueOf("2025-05-09").getTime(), QueryServiceHelper.query("haos_orgusestaffdetail", "bsled",
            new QFilter[]{new QFilter("depemp", "=", 12201L)}).get(0).getDate("bsled").getTime());
        // With 12201's place ended, the candidate refused earlier now fits. Cancel then deletes
        // the held row instead of keeping it with a status.
        assertEquals("null", tcc("Try", 12402, "\"candidateId\": 12302, \"orgTeamId\": " + orgA));
        assertEquals("null", tcc("cancel", 12402, "\"candidateId\": 12302, \"orgTeamId\": " + orgA));
        assertEquals("", rows(12402));
        // a special-rule person takes no place
        assertEquals("null", tcc("Try", 12404, "\"candidateId\": 12304, \"orgTeamId\": " + orgB + ", \"laborRelTypeId\": " + intern));
        assertEquals("", rows(12404));
    }

    @Test
    public void badParamsAndBillsAreRefusedAndCancelSkipsAfterAFailedCheck() {
        assertEquals("{\"error\":\"candidateId and depEmpId cannot be both empty\"}", tcc("Try", 12411, "\"orgTeamId\": 100000"));
        // The item's changeEventNumber comes after the default "1090_S" in the JSON object and
        // replaces it, which is how "X" reaches the check.
        assertEquals("{\"error\":\"changeEventNumber is error\"}", tcc("Try", 12411, "\"candidateId\": 12311, \"orgTeamId\": 100000, \"changeEventNumber\": \"X\""));
        // A good Try leaves a held row on bill 12412; the failed Try below on the same bill does
        // not remove it.
        assertEquals("null", tcc("Try", 12412, "\"candidateId\": 12312, \"orgTeamId\": 100000"));
        assertEquals("{\"error\":\"the bill can not be submit, because the employee without staff record\"}",
            tcc("Try", 12412, "\"depEmpId\": 12299, \"orgTeamId\": " + orgA + ", \"changeEventNumber\": \"1070_S\""));
        // The first cancel after the failed check is skipped and the held row stays; only the
        // second cancel deletes it.
        tcc("cancel", 12412, "\"candidateId\": 12312, \"orgTeamId\": 100000");
        assertEquals("candidate=12312,datastatus=0;", rows(12412));
        tcc("cancel", 12412, "\"candidateId\": 12312, \"orgTeamId\": 100000");
        assertEquals("", rows(12412));
        // An effective change record (effectstatus 1) for bill 12413 makes a plain Try count as a
        // second submission.
        save("hpfs_chgrecord", "\"perevent\": 12413, \"changeevent\": 1090, \"effectstatus\": \"1\"");
        assertEquals("{\"error\":\"the bill can not be submit twice\"}", tcc("Try", 12413, "\"candidateId\": 12313, \"orgTeamId\": 100000"));
        // Snapshot of all occupation rows, so the cancel after a refused Try can be shown to
        // change nothing.
        String before = allRows();
        tcc("cancel", 12413, "\"candidateId\": 12313, \"orgTeamId\": 100000");
        assertEquals(before, allRows());
        // update true lets the same bill through again.
        assertEquals("null", tcc("Try", 12413, "\"candidateId\": 12313, \"orgTeamId\": 100000, \"update\": true"));
        // effectstatus 2 on the change record stands for a failed last confirm; the cancel after
        // it is likewise a no-op.
        save("hpfs_chgrecord", "\"perevent\": 12414, \"changeevent\": 1090, \"effectstatus\": \"2\"");
        assertEquals("{\"error\":\"the bill last confirm is failed\"}", tcc("Try", 12414, "\"candidateId\": 12314, \"orgTeamId\": 100000"));
        before = allRows();
        tcc("cancel", 12414, "\"candidateId\": 12314, \"orgTeamId\": 100000");
        assertEquals(before, allRows());
    }

    @Test
    public void offerFormOccupiesForTheCandidateOrNotifiesAnEmptyField() {
        form("open", "\"haos_offerstafftest\"");
        form("setValue", "\"org\", " + orgB);
        form("setValue", "\"candidateid\", 12321");
        form("setValue", "\"bsed\", \"2025-05-10\"");
        // billno is still empty, so the click only sends a notification naming the empty fields
        // and occupies nothing.
        assertEquals("zuzhi、houxuanren、zhaopinbianma、shengxiaoshijian is empty", form("click", "\"donothing\"").getString("notification"));
        form("setValue", "\"billno\", 12421");
        // Once every field is set, one click occupies and confirms at once: the row has datastatus
        // 1 with no separate confirm step.
        assertEquals("success", form("click", "\"donothing\"").getString("message"));
        assertEquals("candidate=12321,datastatus=1;", rows(12421));
        form("setValue", "\"candidateid\", 12322");
        form("setValue", "\"billno\", 12422");
        // B's single place is taken by 12321, so the next candidate fails with overStaff and
        // leaves no row.
        assertEquals("fail\noverStaff", form("click", "\"donothing\"").getString("message"));
        assertEquals("", rows(12422));
    }

    private static String tcc(String method, long bill, String item) {
        // One item is wrapped in a StaffUseParam with the bill id, default change event "1090_S"
        // and effDate 2025-05-10; item's own keys come last, so a repeated key overrides the
        // default.
        String param = "{\"$class\": \"kd.hr.hbp.common.model.org.staff.StaffUseParam\", \"staffUseInParamList\": [{\"bizBillId\": " + bill
            + ", \"changeEventNumber\": \"1090_S\", \"effDate\": \"2025-05-10\", " + item + "}]}";
        // confirm takes a second argument, sent as null. The host's answer is returned unparsed,
        // so tests compare exact strings.
        return ServiceHost.call("kd.hr.haos.mservice.HAOSStaffUseService " + method + " [" + param + ("confirm".equals(method) ? ", null]" : "]"));
    }

    private static JSONObject form(String method, String args) {
        // The answer is parsed so tests can read its message or notification field.
        return JSON.parseObject(ServiceHost.call("kd.bos.form.host.FormHost " + method + " [" + args + "]"));
    }

    private static String rows(long bill) {
        // Yields an empty string when the bill has no rows; otherwise one
        // "candidate=..,datastatus=..;" per row, in query order.
        StringBuilder rows = new StringBuilder();
        QueryServiceHelper.query("haos_orgusestaffdetail", "candidate,datastatus", new QFilter[]{new QFilter("billid", "=", bill)})
            .forEach(row -> rows.append("candidate=").append(row.getLong("candidate")).append(",datastatus=").append(row.getString("datastatus")).append(';'));
        return rows.toString();
    }

    /** every occupation row, to see that a step changed none */
    private static String allRows() {
        // Ordered by id, so two snapshots are equal exactly when no row in these columns was
        // added, removed or changed.
        return JSON.toJSONString(QueryServiceHelper.flatRows("haos_orgusestaffdetail", "id,candidate,depemp,billid,datastatus,bsed,bsled", null, "id"));
    }
}
