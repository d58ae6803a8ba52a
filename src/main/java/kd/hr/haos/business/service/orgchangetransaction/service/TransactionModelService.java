/*
 * Records the change transaction for each post-change organisation version. For each version it
 * saves one summary row stamped with the change scene and a time, then one transaction-detail row
 * and one operation-detail row. Both detail rows are linked to the version id and the event id.
 */
package kd.hr.haos.business.service.orgchangetransaction.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 组织变动事务：每个变动后的组织版本一条事务汇总、事务明细和操作明细
 */
public class TransactionModelService implements IOpService {

    @Override
    public void changeTransactionSave(Long changeScene, Long eventId, boolean isInit, DynamicObject[] afterOrgs, Object extParam) {
        HRBaseServiceHelper sumHelper = new HRBaseServiceHelper("haos_changetransum");
        HRBaseServiceHelper tranHelper = new HRBaseServiceHelper("haos_changetrandetail");
        HRBaseServiceHelper operHelper = new HRBaseServiceHelper("haos_changeoperdetail");
        for (DynamicObject org : afterOrgs) {
            DynamicObject sum = sumHelper.generateEmptyDynamicObject();
            // afterorg holds the version's id, not its boid.
            sum.set("afterorg", org.getLong("id"));
            // 初始化导入的事务时间为组织生效日期
            sum.set("createtime", isInit ? org.getDate("bsed") : new Date());
            sum.set("orgchangetype", changeScene);
            sumHelper.saveOne(sum);
            // Both detail entities get the same two fields, so one loop serves both helpers.
            for (HRBaseServiceHelper helper : new HRBaseServiceHelper[]{tranHelper, operHelper}) {
                DynamicObject detail = helper.generateEmptyDynamicObject();
                detail.set("afterorg", org.getLong("id"));
                detail.set("event", eventId);
                helper.saveOne(detail);
            }
        }
    }
}
