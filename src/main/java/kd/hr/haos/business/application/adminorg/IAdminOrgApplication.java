package kd.hr.haos.business.application.adminorg;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 行政组织应用服务
 */
public interface IAdminOrgApplication {

    /**
     * 组织（按 boid 或编码）在行政组织架构中指定层级的上级组织（或本身）
     *
     * @param orgIds     组织 boid
     * @param orgNumbers 组织编码
     * @param level      架构层级（根为1）
     * @param date       查询日期
     * @return key 为给定的 boid 或编码，value 为该层级组织的信息；没有该层级的组织不在结果中
     */
    Map<String, Map<String, Object>> queryAssignLevelOrgInfoById(List<Long> orgIds, List<String> orgNumbers, Integer level, Date date);

    /**
     * 同 queryAssignLevelOrgInfoById，在给定的架构方案中
     */
    Map<String, Map<String, Object>> queryAssignLevelOrgInfoByIdAndStrProId(List<Long> orgIds, List<String> orgNumbers, Integer level, Date date, Long structProjectId);

    /**
     * 组织历史版本 id 对应的 boid（去重）
     */
    List<Long> queryAdminBoIdByIds(List<Long> idList);
}
