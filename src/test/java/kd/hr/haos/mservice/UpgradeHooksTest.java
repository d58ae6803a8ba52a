/*
 * Runs the three upgrade services by class name with one shared afterExecuteSqlWithResult argument
 * array, then reads the touched entities back through HRBaseServiceHelper. The tests cover control
 * strategy and create org on base data, sort codes along the org tree, and copying delivered
 * prompt text.
 */
package kd.hr.haos.mservice;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.host.ServiceHost;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * The three upgrade hooks, called by class name as the platform's upgrade step calls them.
 */
public class UpgradeHooksTest {

    /**
     * The leading space separates this from the class name that each test puts in front of it.
     */
    private static final String ARGS = " afterExecuteSqlWithResult [\"1.0\",\"1\",\"haos\",\"haos.sql\"]";

    @Test
    public void baseDataWithoutControlGetsRootOrgAndGlobalShareOthersKeepTheirs() {
        HRBaseServiceHelper reasons = new HRBaseServiceHelper("haos_orgchangereason");
        DynamicObject kept = reasons.query("", null)[0];
        // One change reason is given strategy "2" before the hook runs, so the test can show that
        // rows which already have a strategy are left alone.
        kept.set("ctrlstrategy", "2");
        reasons.update(new DynamicObject[]{kept});
        // A hook with nothing to report answers the text "null".
        assertEquals("null", ServiceHost.call("kd.hr.haos.mservice.HAOSDataBaseCtrlUpgradeService" + ARGS));
        for (DynamicObject type : new HRBaseServiceHelper("haos_adminorgtype").query("", null)) {
            assertEquals("1", type.getString("ctrlstrategy"));
            assertEquals(100000L, type.getLong("createorg.id"));
        }
        DynamicObject after = reasons.queryOne("", kept.getPkValue());
        assertEquals("2", after.getString("ctrlstrategy"));
        // The kept row gets no create org either, so its reference reads as id 0.
        assertEquals(0L, after.getLong("createorg.id"));
    }

    @Test
    public void sortCodesFollowTheStructureSiblingsByNumber() {
        long parent = AdminOrgTestData.addOrg("SC1P", "排序", 100000L, "2024-01-01");
        // B is added before A, so the expected codes follow number order rather than insertion
        // order.
        long b = AdminOrgTestData.addOrg("SC1B", "乙", parent, "2024-01-01");
        long a = AdminOrgTestData.addOrg("SC1A", "甲", parent, "2024-01-01");
        assertEquals("null", ServiceHost.call("kd.hr.haos.mservice.HAOSOrgSortCodeUpgradeService" + ARGS));
        String parentCode = sortCode(parent);
        assertEquals("001", sortCode(100000L));
        // Codes take three digits per level: the top org is "001", its child has six digits, and
        // each child appends its place among its siblings by number, giving A "001" and B "002".
        assertEquals(6, parentCode.length());
        assertEquals(parentCode + "001", sortCode(a));
        assertEquals(parentCode + "002", sortCode(b));
    }

    @Test
    public void promptTakesTheDeliveredTextOnce() {
        String hook = "kd.hr.haos.mservice.HAOSPromptUpgradeService" + ARGS;
        assertEquals("{\"log\":\"prompts updated: [1514500878290159616], not found: []\",\"success\":true}", ServiceHost.call(hook));
        DynamicObject prompt = new HRBaseServiceHelper("hbp_paramprompt").queryOne("", 1514500878290159616L);
        // After the hook, the prompt field holds the same text as newprompt.
        assertEquals(prompt.getString("newprompt"), prompt.getString("prompt"));
    }

    private static String sortCode(long orgId) {
        // Reads the sortcode column of the haos_orgsortcode row whose adminorg equals orgId.
        return new HRBaseServiceHelper("haos_orgsortcode").queryOne("sortcode", new kd.bos.orm.query.QFilter[]{
            new kd.bos.orm.query.QFilter("adminorg", "=", orgId)}).getString("sortcode");
    }
}
