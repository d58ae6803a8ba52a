/*
 * Project team queries: information for id-and-time pairs given as maps, and version data for team
 * ids.
 */
package kd.hr.haos.mservice.api;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.common.api.HrApiResponse;

/**
 * 项目团队查询服务
 */
public interface IHAOSProjectGroupService {

    List<Map<String, Object>> getInfoByIdAndTime(List<Map<String, Object>> list);

    HrApiResponse<Object> getProTeamVersionById(List<Long> proTeamIdList);
}
