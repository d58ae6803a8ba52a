/*
 * Builds, without saving, one project role object per new project team. Each role copies the
 * team's number, name and bsed, links to the team's id, and takes the team's parent organisation
 * as its parent.
 */
package kd.hr.haos.business.service.projectgroup.service;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 项目角色（hbpm_projectrole）：每个新项目团队一个角色，上级为团队的上级
 */
public class ProjectGroupRoleService {

    private static final ProjectGroupRoleService INSTANCE = new ProjectGroupRoleService();

    public static ProjectGroupRoleService getInstance() {
        return INSTANCE;
    }

    /**
     * @param pjts 新项目团队（id 为 boid）
     * @return 交给项目角色服务新增的角色
     */
    public List<DynamicObject> buildAddNewHisParam(DynamicObject[] pjts) {
        // Objects come from the role entity's empty template, and the returned list keeps the
        // order of the input array.
        HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("hbpm_projectrole");
        return Arrays.stream(pjts).map(pjt -> {
            DynamicObject role = roleHelper.generateEmptyDynamicObject();
            role.set("number", pjt.getString("number"));
            role.set("name", pjt.get("name"));
            // The team's id is used here because, for new teams, it equals the boid.
            role.set("projectteam", pjt.getLong("id"));
            role.set("parent", pjt.getLong("parentorg.id"));
            role.set("bsed", pjt.getDate("bsed"));
            return role;
        }).collect(Collectors.toList());
    }
}
