/*
 * Singleton reads over team cooperation relations in haos_teamcooprel. Reads by team combine the
 * org filter with enabledCurrent, which keeps enabled current versions. One variant also drops the
 * affiliation type, so callers can tell affiliation apart from other cooperation.
 */
package kd.hr.haos.business.domain.repository.teamcoop;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.projectgroup.valid.ProjectGroupValidHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 团队协作关系（haos_teamcooprel：org 为所属团队，cooporgteam 为协作团队）仓储。当前版本行 id = boid
 */
public class TeamCoopRelRepository {

    private static final TeamCoopRelRepository INSTANCE = new TeamCoopRelRepository();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_teamcooprel");

    private TeamCoopRelRepository() {
    }

    public static TeamCoopRelRepository getInstance() {
        return INSTANCE;
    }

    /**
     * @return 这些团队启用的当前协作关系（含隶属关系）
     */
    public DynamicObject[] queryOriginalArray4EnabledCurrentVersionByOt(String selectFields, Set<Long> otBoIds) {
        return helper.query(selectFields, new QFilter[]{new QFilter("org", "in", otBoIds), enabledCurrent()});
    }

    /**
     * @return id 在集合中的协作关系
     */
    public DynamicObject[] queryOriginalArrayById(String selectFields, Set<Long> ids) {
        // Has no version or enable filter, so disabled and non-current rows with these ids are
        // returned too.
        return helper.query(selectFields, new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * @return 这些团队启用的当前协作关系（不含隶属关系）
     */
    public DynamicObject[] queryOriginalArray4EnabledCurrentVersionWithoutAdByOt(String selectFields, Set<Long> otBoIds) {
        // Same as the by-team read, plus the condition that coopreltype is not the affiliation
        // type.
        return helper.query(selectFields, new QFilter[]{new QFilter("org", "in", otBoIds), enabledCurrent(),
            new QFilter("coopreltype", "!=", ProjectGroupValidHelper.AFFILIATION_REL_TYPE)});
    }

    private static QFilter enabledCurrent() {
        QFilter filter = new QFilter("iscurrentversion", "=", "1");
        filter.and(new QFilter("enable", "=", "1"));
        return filter;
    }
}
