/*
 * Runs as a platform upgrade step: after the SQL file executes, it calls
 * AdminOrgSortCodeUpgradeHelper.upgrade once and returns null as its UpgradeResult.
 */
package kd.hr.haos.mservice;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.hr.haos.business.servicehelper.AdminOrgSortCodeUpgradeHelper;

/**
 * description:行政组织排序码升级服务
 */
public class HAOSOrgSortCodeUpgradeService implements IUpgradeService {

    /**
     * 升级执行结果
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey,
        String sqlFileName) {
        new AdminOrgSortCodeUpgradeHelper().upgrade();
        return null;
    }

}
