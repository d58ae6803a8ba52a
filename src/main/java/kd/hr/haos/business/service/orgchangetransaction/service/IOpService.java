package kd.hr.haos.business.service.orgchangetransaction.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 组织变动事务
 */
public interface IOpService {

    /**
     * 记录变动后组织版本的事务汇总、事务明细和操作明细
     *
     * @param changeScene 变动场景
     * @param eventId     历史模型事件
     * @param isInit      是否初始化导入
     * @param afterOrgs   变动后的组织版本
     * @param extParam    其他参数
     */
    void changeTransactionSave(Long changeScene, Long eventId, boolean isInit, DynamicObject[] afterOrgs, Object extParam);
}
