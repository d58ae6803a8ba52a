/*
 * Collects the enabled, current affiliation rows (coopreltype equal to the affiliation type) under
 * a set of organization teams, walking down one level at a time. queryOriginal4Sub runs a
 * breadth-first walk. Each step asks the private query helper for rows whose parentorgteam is in
 * the current level, then uses the child team ids of those rows as the next level.
 */
package kd.hr.haos.business.domain.repository.orgteam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.haos.business.service.projectgroup.valid.ProjectGroupValidHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 组织团队结构：启用的当前隶属关系（haos_orgteamcooprel，类型 1010）
 */
public class OTStructRepository {

    private static final OTStructRepository INSTANCE = new OTStructRepository();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_orgteamcooprel");

    private OTStructRepository() {
    }

    public static OTStructRepository getInstance() {
        return INSTANCE;
    }

    /**
     * @return 各层下级组织团队的结构行（orgteam 为下级）；includeSelf 时也含这些团队自身的结构行
     */
    public DynamicObject[] queryOriginal4Sub(String selectFields, Set<Long> boIds, boolean includeSelf) {
        List<DynamicObject> result = new ArrayList<>();
        if (includeSelf) {
            result.addAll(Arrays.asList(query(selectFields, new QFilter("orgteam", "in", boIds))));
        }
        // Seeded with the start teams, so no start team and no team already expanded becomes part
        // of a level again, and a cycle in the parent links ends the loop. Example: starting from
        // {A}, rows A→B and A→C give the level {B, C}; a later row C→A is dropped because A is
        // already visited.
        Set<Long> visited = new HashSet<>(boIds);
        Set<Long> level = boIds;
        while (!level.isEmpty()) {
            DynamicObject[] subs = query(selectFields, new QFilter("parentorgteam", "in", level));
            level = Arrays.stream(subs).map(dy -> dy.getLong("orgteam.id")).filter(visited::add).collect(Collectors.toSet());
            Arrays.stream(subs).forEach(result::add);
        }
        return result.toArray(new DynamicObject[0]);
    }

    private DynamicObject[] query(String selectFields, QFilter filter) {
        return helper.query(selectFields, new QFilter[]{filter, new QFilter("coopreltype", "=", ProjectGroupValidHelper.AFFILIATION_REL_TYPE),
            new QFilter("iscurrentversion", "=", "1"), new QFilter("enable", "=", "1")});
    }
}
