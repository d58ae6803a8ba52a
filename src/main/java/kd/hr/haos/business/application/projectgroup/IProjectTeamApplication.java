package kd.hr.haos.business.application.projectgroup;

import java.util.List;
import java.util.Map;

/**
 * 项目团队应用服务
 */
public interface IProjectTeamApplication {

    /**
     * @return 项目团队 boid -> 版本 id -> 版本信息
     */
    Map<Long, Map<String, Map<String, Object>>> getProjectTeamVersionInfoById(List<Long> proTeamIdList);
}
