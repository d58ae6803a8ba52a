package kd.hr.haos.business.service.projectgroup.service;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 项目团队信息
 */
public interface IProjectInfoService {

    /**
     * @return 上级是行政组织（不是项目团队）时为 true
     */
    boolean isRootProjectTeam(DynamicObject projectTeam);
}
