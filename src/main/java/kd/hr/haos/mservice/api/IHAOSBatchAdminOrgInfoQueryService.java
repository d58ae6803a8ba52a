package kd.hr.haos.mservice.api;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 行政组织批量查询服务；组织信息的字段见 AdminOrgQueryServiceHelper.buildOrgInfo
 */
public interface IHAOSBatchAdminOrgInfoQueryService {

    /**
     * 按组织 boid 查询日期当天的组织信息，key 为 boid 字符串
     */
    Map<String, Map<String, Object>> adminOrgInfoQuery(List<Long> orgIdList, Date date);

    /**
     * 日期当天的全部下级组织
     */
    List<Map<String, Object>> batchGetAllSubOrg(List<Long> orgIdList, Date date);

    /**
     * 日期当天的下级组织，直到给定的架构层级（含）
     */
    List<Map<String, Object>> batchQuerySubOrg(List<Long> orgIdList, Date date, Integer level);

    /**
     * 与时间段有交集的组织历史版本，key 为 boid
     */
    Map<Long, List<Map<String, Object>>> batchGetOrgInfo(Date startDate, Date endDate, List<Long> boIdList);

    /**
     * 组织的全部历史版本
     */
    DynamicObject[] getAdminOrgHisByBoids(List<Long> orgIdList);

    /**
     * 按组织编码查询日期当天的组织信息，key 为编码
     */
    Map<String, Map<String, Object>> getAdminOrgInfoByNumber(List<String> orgNumberList, Date date);

    /**
     * 按组织编码批量查询日期当天的组织信息，key 为编码
     */
    Map<String, Map<String, Object>> batchGetAdminOrgInfoByNumberList(List<String> orgNumberList, Date date);

    /**
     * 组织（按 boid 或编码）在行政组织架构中指定层级的上级组织（或本身），key 为给定的 boid 或编码
     */
    Map<String, Map<String, Object>> queryAssignLevelOrgInfoById(List<Long> orgIds, List<String> orgNumbers, Integer level, Date date);

    /**
     * 同上，在给定的架构方案中
     */
    Map<String, Map<String, Object>> queryAssignLevelOrgInfoByIdAndStrProId(List<Long> orgIds, List<String> orgNumbers, Integer level, Date date, Long structProjectId);

    /**
     * 组织历史版本 id 对应的 boid
     */
    List<Long> queryAdminBoIdByIds(List<Long> idList);
}
