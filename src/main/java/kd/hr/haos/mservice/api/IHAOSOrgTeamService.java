/*
 * Contract for organization teams in two styles: batch methods that take DynamicObject arrays and
 * return plain maps, and map-parameter add, change, enable and disable wrapped in HrApiResponse.
 * batchGetSupOrgTeamInfo looks up superior team information for given teams at a date and
 * cooperation type.
 */
package kd.hr.haos.mservice.api;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.api.HrApiResponse;

/**
 * 组织团队微服务
 */
public interface IHAOSOrgTeamService {

    List<Map<String, Object>> batchGetSupOrgTeamInfo(List<Long> orgTeamIdList, Date date, Long coopType);

    Map<String, Object> batchAddOrgTeam(DynamicObject[] orgTeamArr);

    Map<String, Object> batchUpdateOrgTeamInfo(DynamicObject[] orgTeamArr);

    Map<String, Object> batchUpdateOrgTeamEnable(DynamicObject[] orgTeamArr);

    HrApiResponse<Map<String, Object>> add(Map<String, Object> param);

    HrApiResponse<Map<String, Object>> change(Map<String, Object> param);

    HrApiResponse<Map<String, Object>> enable(Map<String, Object> param);

    HrApiResponse<Map<String, Object>> disable(Map<String, Object> param);
}
