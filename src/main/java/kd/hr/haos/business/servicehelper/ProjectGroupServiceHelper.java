/*
 * Forwards project-role lookups and disabling for project teams to the hbpm app's
 * IProjectRoleService through HRMServiceHelper.invokeHRMPService, passing the arguments as an
 * Object array.
 */
package kd.hr.haos.business.servicehelper;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

/**
 * 项目团队的项目角色（hbpm 项目角色服务）
 */
public class ProjectGroupServiceHelper {

    private ProjectGroupServiceHelper() {
    }

    /**
     * @return 这些项目团队启用的项目角色
     */
    public static DynamicObject[] queryProjectRoleByProjectTeam(List<Long> projectTeamIds) {
        // The remote result is cast to DynamicObject[], so any other non-null return type fails
        // here with ClassCastException.
        return (DynamicObject[]) HRMServiceHelper.invokeHRMPService("hbpm", "IProjectRoleService", "queryProjectRoleByProjectTeam",
            new Object[]{projectTeamIds});
    }

    /**
     * 自 date 起停用项目角色
     */
    public static void disableProjectRole(DynamicObject[] projectRoles, Date date) {
        // An empty array skips the remote call; a null array throws NullPointerException on
        // length.
        if (projectRoles.length > 0) {
            HRMServiceHelper.invokeHRMPService("hbpm", "IProjectRoleService", "disableProjectRole", new Object[]{projectRoles, date});
        }
    }
}
