/*
 * Looks up custom organization teams by id, either as a batch map or as one row, through a shared
 * singleton over haos_customorgteam.
 */
package kd.hr.haos.business.domain.repository.customstruct;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 自定义组织团队 仓储：各分类的自定义组织团队共用一张表，经 haos_customorgteam 查询
 */
public class CustomOrgTeamRepository {

    private static final CustomOrgTeamRepository REPOSITORY = new CustomOrgTeamRepository();

    private final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_customorgteam");

    private CustomOrgTeamRepository() {
    }

    public static CustomOrgTeamRepository getRepository() {
        return REPOSITORY;
    }

    /**
     * 按id查询自定义组织团队
     *
     * @param ids id
     * @param selectProps 查询字段
     * @return id -> 组织团队，不存在的id不返回
     */
    public Map<Long, DynamicObject> queryByIds(List<Long> ids, String selectProps) {
        Map<Long, DynamicObject> orgTeams = new LinkedHashMap<>();
        // Ids not found add no key; map order follows the query result rather than the input list,
        // and a repeated id keeps the last row.
        for (DynamicObject orgTeam : serviceHelper.query(selectProps, new QFilter[]{new QFilter("id", "in", ids)})) {
            orgTeams.put(orgTeam.getLong("id"), orgTeam);
        }
        return orgTeams;
    }

    /**
     * 按id查询单个自定义组织团队
     *
     * @param id id
     * @return 组织团队，不存在时为 null
     */
    public DynamicObject queryOne(long id) {
        return serviceHelper.loadSingle(id);
    }
}
