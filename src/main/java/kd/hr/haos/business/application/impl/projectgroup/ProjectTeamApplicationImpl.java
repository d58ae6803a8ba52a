/*
 * Returns every history version of the given project teams, grouped by team boid and then by
 * version id. Each version is reduced to number, name, start and end dates and enable state.
 * Versions are read in one query ordered by bsed, so each team's inner map lists its versions from
 * the earliest start onward.
 */
package kd.hr.haos.business.application.impl.projectgroup;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.application.projectgroup.IProjectTeamApplication;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.constants.newhismodel.HisFieldNameConstants;

/**
 * 项目团队应用服务
 */
public class ProjectTeamApplicationImpl implements IProjectTeamApplication {

    /**
     * Shared instance handed out by getInstance.
     */
    private static final ProjectTeamApplicationImpl INSTANCE = new ProjectTeamApplicationImpl();

    private static final String[] VERSION_FIELDS = {"number", "name", "bsed", "bsled", "enable"};

    public static ProjectTeamApplicationImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public Map<Long, Map<String, Map<String, Object>>> getProjectTeamVersionInfoById(List<Long> proTeamIdList) {
        if (proTeamIdList == null || proTeamIdList.isEmpty()) {
            // Null or empty input throws instead of returning an empty map.
            throw new KDBizException("proTeamIdList is empty");
        }
        DynamicObject[] versions = new HRBaseServiceHelper("haos_projteambaseinfo").query("",
            new QFilter[]{new QFilter("boid", "in", proTeamIdList), new QFilter("iscurrentversion", "=", "0"),
                HisFieldNameConstants.Q_FILTER_HIS_DATA_STATUS}, "bsed");
        Map<Long, Map<String, Map<String, Object>>> result = new LinkedHashMap<>();
        for (DynamicObject version : versions) {
            Map<String, Object> info = new LinkedHashMap<>();
            for (String field : VERSION_FIELDS) {
                info.put(field, version.get(field));
            }
            // Teams without matching versions get no entry; the version id is used as a string
            // key.
            result.computeIfAbsent(version.getLong("boid"), boId -> new LinkedHashMap<>()).put(version.getString("id"), info);
        }
        return result;
    }
}
