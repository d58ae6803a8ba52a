/*
 * Runs as a platform upgrade step: after the SQL file executes, it calls
 * BaseDataCtrlUpgradeHelper.upgrade once and returns null as its UpgradeResult.
 */
package kd.hr.haos.mservice;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.hr.haos.business.servicehelper.BaseDataCtrlUpgradeHelper;

/**
 * description:基础数据有效管控历史数据更新
 *
 */
public class HAOSDataBaseCtrlUpgradeService implements IUpgradeService {

    /**
     * 升级执行结果
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey,
        String sqlFileName) {
        new BaseDataCtrlUpgradeHelper().upgrade();
        return null;
    }

}
