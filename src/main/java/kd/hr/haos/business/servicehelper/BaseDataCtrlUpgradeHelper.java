/*
 * Fills the control fields of org-type and change-reason base data rows whose ctrlstrategy is
 * null: createorg becomes the bos_org row with no parent, and ctrlstrategy becomes the
 * global-share value.
 */
package kd.hr.haos.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 基础数据有效管控历史数据更新：管控字段为空的历史基础数据，创建组织补为平台根组织，管控策略补为全局共享
 */
public class BaseDataCtrlUpgradeHelper {

    /** 受管控的行政组织基础数据 */
    private static final String[] BASE_DATA_ENTITIES = {"haos_adminorgtype", "haos_orgchangereason"};

    /** 全局共享：管控前的历史数据对所有组织可用 */
    private static final String CTRL_STRATEGY_GLOBAL_SHARE = "1";

    public void upgrade() {
        DynamicObject rootOrg = new HRBaseServiceHelper("bos_org").queryOne("id", new QFilter[]{new QFilter("parent", "is null", null)});
        for (String entity : BASE_DATA_ENTITIES) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
            // Only rows with a null strategy are loaded, so a rerun leaves rows already set alone;
            // createorg is overwritten on every loaded row.
            DynamicObject[] rows = helper.query("createorg,ctrlstrategy", new QFilter[]{new QFilter("ctrlstrategy", "is null", null)});
            for (DynamicObject row : rows) {
                row.set("createorg", rootOrg);
                row.set("ctrlstrategy", CTRL_STRATEGY_GLOBAL_SHARE);
            }
            helper.update(rows);
        }
    }
}
