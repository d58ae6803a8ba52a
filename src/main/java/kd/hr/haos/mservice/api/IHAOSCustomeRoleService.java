/*
 * Contract for custom organization roles: save and modify one role, remove by ids, look up by role
 * or team ids, and list and select role templates for a structure type, each answered as
 * HrApiResponse.
 */
package kd.hr.haos.mservice.api;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.api.HrApiResponse;

/**
 * 自定义组织角色服务
 */
public interface IHAOSCustomeRoleService {

    HrApiResponse<String> saveCustomeRole(DynamicObject customeRole);

    HrApiResponse<List<DynamicObject>> getCustomeRoles(List<Long> ids);

    HrApiResponse<List<DynamicObject>> getCustomeRolesByTeamId(List<Long> orgteamIds);

    HrApiResponse<String> modifyCustomeRole(DynamicObject customeRole);

    HrApiResponse<String> removeCustomeRole(List<Long> ids);

    HrApiResponse<List<DynamicObject>> getCustomeRoleTpls(Long structtypeId);

    HrApiResponse<String> selectCustomeRoleTpls(List<DynamicObject> customeRoleTpls);
}
