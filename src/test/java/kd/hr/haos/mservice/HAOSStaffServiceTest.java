/*
 * Checks the staff service through ServiceHost, comparing each reply as a whole JSON string, so
 * field order matters. A class setup builds two orgs, a position, and an intern labor relation
 * type with a special rule. It adds a 2025 monthly staff plan with use-org rows for both orgs and
 * one position row. Then it syncs three persons' assignments so the used counts are current. The
 * tests query room checks, figures per org and per position, sub-tree totals and dynamic
 * dimensions, and check how a resync behaves.
 */
package kd.hr.haos.mservice;

import static kd.hr.haos.mservice.StaffTestData.save;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.service.host.ServiceHost;

/**
 * A monthly staff plan of 2025 on org A (strict, by position) and its sub-org B (elastic by 50%), May counts:
 * A 2 with position P 1, B 2; person 1 holds P in A, persons 2 and 3 are in B.
 */
public class HAOSStaffServiceTest {

    private static final String SERVICE = "IHAOSStaffService ";

    /**
     * Ids of the records built in the class setup and reused by the tests.
     */
    private static long orgA;
    private static long orgB;
    private static long position;
    private static long intern;

    @BeforeClass
    public static void createStaffPlan() {
        orgA = AdminOrgTestData.addOrg("ST11A", "编制甲", 100000L, "2025-01-01");
        orgB = AdminOrgTestData.addOrg("ST11B", "编制乙", orgA, "2025-01-01");
        position = save("hbpm_dutyworkroles", "\"number\": \"ST11P\", \"name\": \"岗\", \"enable\": \"1\", \"adminorg\": " + orgA);
        intern = save("hbss_laborreltype", "\"number\": \"ST11L\", \"name\": \"实习\", \"enable\": \"1\"");
        // A special rule enabled for the intern type; below, only the request naming this type
        // reports specialRule true.
        save("haos_staffspecialrule", "\"laborreltype\": " + intern + ", \"enable\": \"1\"");
        long staff = save("haos_staff", "\"number\": \"ST11\", \"org\": " + orgA + ", \"staffcycle\": 1040, \"year\": \"2025-01-01\", \"enable\": \"1\", "
            + "\"staffcontrolstrategy\": \"1\"");
        // A's use row has strategy 1 by dimension 1010 and 2 staff in May. B's has strategy 3 with
        // elastic control 2 and a count of 50, 2 staff in May and 1 in June.
        save("haos_useorgdetail", "\"staff\": " + staff + ", \"useorg\": " + orgA + ", \"useorgbo\": " + orgA
            + ", \"staffdimension\": [1010], \"controlstrategy\": \"1\", \"monthstaff5\": 2");
        save("haos_useorgdetail", "\"staff\": " + staff + ", \"useorg\": " + orgB + ", \"useorgbo\": " + orgB
            + ", \"controlstrategy\": \"3\", \"elasticcontrol\": \"2\", \"elasticcount\": 50, \"monthstaff5\": 2, \"monthstaff6\": 1");
        // The position row allows 1 in May on A.
        save("haos_muldimendetail", "\"staff\": " + staff + ", \"useorg\": " + orgA + ", \"dutyworkrole\": " + position + ", \"monthstaff5\": 1");
        // Person 1110i with depemp 1120i: person 1 holds the position in A, and persons 2 and 3
        // are in B with position 0. Each is synced from 2025-01-01, so the used counts include
        // them.
        for (int i = 1; i <= 3; i++) {
            save("hrpi_empposorgrel", "\"person\": 1110" + i + ", \"depemp\": 1120" + i + ", \"adminorg\": " + (i == 1 ? orgA : orgB)
                + ", \"position\": " + (i == 1 ? position : 0) + ", \"startdate\": \"2025-01-01\", \"enddate\": \"2999-12-31\"");
            assertEquals("{\"data\":\"success\",\"message\":null,\"success\":true}", call("syncOnePersonStaff", "1110" + i + ", \"2025-01-01\""));
        }
    }

    @Test
    public void roomIsCheckedOnTheOrgAndThePersonsPositionRow() {
        // Seven requests, mixing existing assignments (depEmpId) and candidates, all on 2025-05-10
        // except one in June. %1$d to %4$d are filled with orgA, orgB, position and intern.
        String in = "[{\"depEmpId\": 11209, \"orgTeamId\": %1$d, \"dutyWorkRoleId\": %3$d, \"effDate\": \"2025-05-10\"},"
            + " {\"depEmpId\": 11201, \"orgTeamId\": %1$d, \"dutyWorkRoleId\": %3$d, \"effDate\": \"2025-05-10\", \"update\": true},"
            + " {\"depEmpId\": 11208, \"orgTeamId\": %1$d, \"effDate\": \"2025-05-10\"},"
            + " {\"candidateId\": 11301, \"orgTeamId\": %2$d, \"effDate\": \"2025-05-10\"},"
            + " {\"candidateId\": 11302, \"orgTeamId\": %2$d, \"effDate\": \"2025-06-10\"},"
            + " {\"candidateId\": 11303, \"orgTeamId\": 100000, \"effDate\": \"2025-05-10\"},"
            + " {\"candidateId\": 11304, \"orgTeamId\": %1$d, \"dutyWorkRoleId\": %3$d, \"laborRelTypeId\": %4$d, \"effDate\": \"2025-05-10\"}]";
        // Plain %s take the arguments in order (candidate, depEmp, org, allow, control,
        // specialRule), while %1$s, %2$s and %3$d repeat the first three, because explicit indexes
        // do not move the ordinary counter.
        String out = "\"%s|%s|%d\":{\"allow\":%s,\"candidateId\":%1$s,\"control\":%s,\"depEmpId\":%2$s,\"orgTeamId\":%3$d,\"specialRule\":%s}";
        // In May, A has 2 with 1 used and the position has 1 with 1 used. 11209 is refused the
        // position, while 11201, person 1's own assignment, is allowed. 11301 fits B in May, but
        // 11302 is refused in June, when B drops to 1 with 2 used. Org 100000 has no plan, so it
        // is allowed but not controlled.
        String expected = String.join(",", String.format(out, "null", "11209", orgA, false, true, false),
            String.format(out, "null", "11201", orgA, true, true, false), String.format(out, "null", "11208", orgA, true, true, false),
            String.format(out, "11301", "null", orgB, true, true, false), String.format(out, "11302", "null", orgB, false, true, false),
            String.format(out, "11303", "null", 100000L, true, false, false), String.format(out, "11304", "null", orgA, true, true, true));
        assertEquals("{\"data\":{" + expected + "},\"message\":null,\"success\":true}",
            call("getStaffUseInfoDetail", String.format(in, orgA, orgB, position, intern)));
    }

    @Test
    public void figuresFollowTheMonthOfTheDate() {
        String figures = "\"%d\":{\"staffId\":%d,\"staffCount\":%d,\"useStaffCount\":%d,\"controlStrategy\":\"%s\",\"elasticControl\":%s,\"elasticCount\":%d";
        // On 2025-05-10, A has used 1 (person 1) and B has used 2 (persons 2 and 3). Org 100000
        // has no plan and is left out of data. staffId is read from the reply because the setup
        // kept the plan id only in a local variable.
        String useOrg = call("queryUseStaffInfo", "\"2025-05-10\", [" + orgA + ", " + orgB + ", 100000]");
        long staff = com.alibaba.fastjson.JSON.parseObject(useOrg).getJSONObject("data").getJSONObject(String.valueOf(orgA)).getLongValue("staffId");
        // figures leaves each org object open: A's is closed before the comma, and B's gets a
        // second brace that also closes data.
        assertEquals("{\"data\":{" + String.format(figures, orgA, staff, 2, 1, "1", null, 0) + "},"
            + String.format(figures, orgB, staff, 2, 2, "3", "\"2\"", 50) + "}},\"message\":null,\"success\":true}", useOrg);
        // On 2025-06-10 the position has a count of 0, since its row only fills May, with 1 used,
        // and it reports its use org A.
        assertEquals("{\"data\":{" + String.format(figures, position, staff, 0, 1, "1", null, 0) + ",\"useOrgId\":" + orgA
            + "}},\"message\":null,\"success\":true}", call("queryPositionStaffInfo", "\"2025-06-10\", [" + position + "]"));
        // 2026 lies outside the 2025 plan, so data is empty; a null date or an empty id list is
        // rejected.
        assertEquals("{\"data\":{},\"message\":null,\"success\":true}", call("queryUseStaffInfo", "\"2026-05-10\", [" + orgA + "]"));
        assertEquals("{\"data\":null,\"message\":\"queryDate and useOrgIds can not be empty!\",\"success\":false}",
            call("queryUseStaffInfo", "null, [" + orgA + "]"));
        assertEquals("{\"data\":null,\"message\":\"queryDate and positionIds can not be empty!\",\"success\":false}",
            call("queryPositionStaffInfo", "\"2025-06-10\", []"));
    }

    @Test
    public void includeSubSumsTheSubTreeUnlessTheDutyOrgHoldsATotal() {
        // A includes B, so 2 + 2 = 4; B alone is 2.
        assertEquals(String.format("{\"data\":{\"%d\":4,\"%d\":2},\"message\":null,\"success\":true}", orgA, orgB),
            call("queryIncludeSubStaffInfo", "\"2025-05-10\", [" + orgA + ", " + orgB + "]"));
        long staff = com.alibaba.fastjson.JSON.parseObject(call("queryUseStaffInfo", "\"2025-05-10\", [" + orgA + "]"))
            .getJSONObject("data").getJSONObject(String.valueOf(orgA)).getLongValue("staffId");
        // Once a duty-org row gives B a total of 7, B's sub-tree answer is that 7 instead of the
        // sum.
        save("haos_dutyorgdetail", "\"staff\": " + staff + ", \"dutyorg\": " + orgB + ", \"staffcount\": 7");
        assertEquals(String.format("{\"data\":{\"%d\":7},\"message\":null,\"success\":true}", orgB),
            call("queryIncludeSubStaffInfo", "\"2025-05-10\", [" + orgB + "]"));
        assertEquals("{\"data\":null,\"message\":\"queryDate and adminOrgIds can not be empty!\",\"success\":false}",
            call("queryIncludeSubStaffInfo", "\"2025-05-10\", []"));
    }

    @Test
    public void dynamicDimensionsOfABillAreTheFlaggedEntries() {
        // Only entries flagged isexiststaffield true for bill st11_bill come back, with their
        // dimension. Another bill gives an empty list, and an empty bill name gives an error.
        save("haos_staffdynamicdim", "\"staffdimension\": 1010, \"entryentity\": [{\"staffbill\": \"st11_bill\", \"isexiststaffield\": false, "
            + "\"mapfield\": \"a\"}, {\"staffbill\": \"st11_bill\", \"isexiststaffield\": true, \"mapfield\": \"b\"}]");
        save("haos_staffdynamicdim", "\"staffdimension\": 1020, \"entryentity\": [{\"staffbill\": \"st11_bill\", \"isexiststaffield\": false, \"mapfield\": \"c\"}]");
        assertEquals("{\"data\":[{\"mapfield\":\"b\",\"staffdimension\":\"1010\"}],\"message\":null,\"success\":true}",
            call("queryStaffDynamicdimension", "\"st11_bill\""));
        assertEquals("{\"data\":[],\"message\":null,\"success\":true}", call("queryStaffDynamicdimension", "\"st11_other\""));
        assertEquals("{\"data\":null,\"message\":\"param staffbill is empty\",\"success\":false}", call("queryStaffDynamicdimension", "\"\""));
    }

    @Test
    public void syncRebuildsFromTheStartDateAndAnswersErrors() {
        // Org C gets a plan of 5 with staffcycle 1010, and person 11104 from 2025-01-01 is synced
        // once. The assignment then ends 2025-03-31, and a resync from 2025-03-01 recalculates.
        long orgC = AdminOrgTestData.addOrg("ST11C", "编制丙", 100000L, "2025-01-01");
        long staff = save("haos_staff", "\"number\": \"ST11C\", \"org\": " + orgC + ", \"staffcycle\": 1010, \"year\": \"2025-01-01\", \"enable\": \"1\"");
        save("haos_useorgdetail", "\"staff\": " + staff + ", \"useorg\": " + orgC + ", \"useorgbo\": " + orgC + ", \"controlstrategy\": \"2\", \"yearstaff\": 5");
        long assignment = save("hrpi_empposorgrel", "\"person\": 11104, \"depemp\": 11204, \"adminorg\": " + orgC
            + ", \"startdate\": \"2025-01-01\", \"enddate\": \"2999-12-31\"");
        call("syncOnePersonStaff", "11104, \"2025-01-01\"");
        save("hrpi_empposorgrel", "\"id\": " + assignment + ", \"enddate\": \"2025-03-31\"");
        call("syncOnePersonStaff", "11104, \"2025-03-01\"");
        String used = "{\"data\":{\"%d\":{\"staffId\":%d,\"staffCount\":5,\"useStaffCount\":%d,\"controlStrategy\":\"2\",\"elasticControl\":null,"
            + "\"elasticCount\":0}},\"message\":null,\"success\":true}";
        // Used stays 1 in February and March and drops to 0 in April, after the end date.
        for (String[] dateVsUsed : new String[][]{{"2025-02-01", "1"}, {"2025-03-10", "1"}, {"2025-04-10", "0"}}) {
            assertEquals(String.format(used, orgC, staff, Integer.parseInt(dateVsUsed[1])), call("queryUseStaffInfo", "\"" + dateVsUsed[0] + "\", [" + orgC + "]"));
        }
        // An unknown person fails the sync, and person id 0 is rejected as a parameter error.
        assertEquals("{\"data\":null,\"message\":\"syncOnePersonStaff sync wrong\",\"success\":false}", call("syncOnePersonStaff", "11199, \"2025-01-01\""));
        assertEquals("{\"data\":null,\"message\":\"param wrong\",\"success\":false}", call("syncOnePersonStaff", "0, \"2025-01-01\""));
    }

    /**
     * Puts args in brackets after the interface and method names, and returns the raw reply
     * string.
     */
    private static String call(String method, String args) {
        return ServiceHost.call(SERVICE + method + " [" + args + "]");
    }
}
