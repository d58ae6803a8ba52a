// Stand-in for the position application's project-role service (IProjectRoleService): hbpm_projectrole rows.
package kd.hr.hbpm.mservice;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ProjectRoleService {

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("hbpm_projectrole");

    /** saves the roles, enabled */
    public void addProjectRole(List<DynamicObject> roles) {
        roles.forEach(role -> role.set("enable", "1"));
        helper.save(roles.toArray(new DynamicObject[0]));
    }

    /** the roles of each project take its new parent */
    public void changeParentRole(List<Map<String, Object>> params) {
        for (Map<String, Object> param : params) {
            DynamicObject[] roles = helper.loadDynamicObjectArray(new QFilter[]{new QFilter("projectteam", "=", param.get("projectId"))});
            for (DynamicObject role : roles) {
                role.set("parent", param.get("newParentId"));
            }
            helper.save(roles);
        }
    }

    /** the enabled roles of the projects */
    public DynamicObject[] queryProjectRoleByProjectTeam(List<Long> projectIds) {
        return helper.loadDynamicObjectArray(new QFilter[]{new QFilter("projectteam", "in", projectIds), new QFilter("enable", "=", "1")});
    }

    /** disables the roles from the date */
    public void disableProjectRole(DynamicObject[] roles, Date date) {
        for (DynamicObject role : roles) {
            role.set("enable", "0");
            role.set("disabledate", date);
        }
        helper.save(roles);
    }
}
