/*
 * Runs as an upgrade step: it passes a one-element list holding a fixed id to
 * UpdatePromptHelper.updatePrompt and returns that helper's UpgradeResult directly.
 */
package kd.hr.haos.mservice;

import java.util.Collections;
import java.util.List;

import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.hr.hbp.business.servicehelper.UpdatePromptHelper;

/**
 * description: 更新系统参数文本/富文本提示
 */
public class HAOSPromptUpgradeService implements IUpgradeService {
    /**
     * 升级执行结果
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        List<Long> ids = Collections.singletonList(1514500878290159616L);
        return UpdatePromptHelper.updatePrompt(ids);
    }

}
