/*
 * Contract for custom organization teams: add and change take team objects, enable and disable
 * take business ids, and queries fetch by id with chosen properties, each wrapped in
 * HrApiResponse.
 */
package kd.hr.haos.mservice.api;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.api.HrApiResponse;

/**
 * 自定义组织团队服务
 */
public interface IHAOSCustomOrgTeamService {

    HrApiResponse<String> add(List<DynamicObject> orgTeams);

    HrApiResponse<String> change(List<DynamicObject> orgTeams);

    HrApiResponse<String> enable(List<Long> orgTeamBoIds);

    HrApiResponse<String> disable(List<Long> orgTeamBoIds);

    HrApiResponse<DynamicObject> queryById(long id);

    HrApiResponse<List<DynamicObject>> queryByIds(List<Long> ids, String selectProperties);
}
