/*
 * Detects cycles in relations between organisation teams before they are saved. Each check builds
 * a graph in which values from the current batch override stored ones, and teams outside the batch
 * are filled in from the repositories as the walk reaches them. From each batch team the walk
 * continues until it returns to that team or runs out of edges. Results are one entry per team for
 * affiliation, or one per team and relation type for cooperation.
 */
package kd.hr.haos.business.service.projectgroup.valid;

import java.util.Arrays;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.haos.business.domain.repository.teamcoop.TeamCoopRelRepository;
import java.util.stream.Collectors;
import java.util.LinkedHashSet;
import java.util.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.haos.business.domain.repository.orgteam.OTQueryRepository;
import kd.hr.haos.common.model.cascade.CycleCheckResultWithType;

/**
 * 组织团队协作关系校验
 */
public class ProjectGroupValidHelper {

    /**
     * 隶属关系（上下级）
     */
    public static final long AFFILIATION_REL_TYPE = 1010L;

    private ProjectGroupValidHelper() {
    }

    /**
     * 隶属关系成环检测：从每个组织团队沿上级走，回到自身即成环。本批次的上级优先于已保存的上级。
     *
     * @param otList 组织团队，parent 为上级
     * @param isChange 变更时为 true，本批次的上级替换这些组织已保存的上级；新增时组织尚无已保存的上级
     */
    public static List<CycleCheckResultWithType> checkCoopAffRel(List<DynamicObject> otList, boolean isChange) {
        Map<Long, Long> boIdVsParentId = new HashMap<>();
        // A parent that is not a loaded object counts as no parent (0), which ends the walk
        // immediately.
        otList.forEach(ot -> boIdVsParentId.put(ot.getLong("boid"), ot.get("parent") instanceof DynamicObject
            ? DynamicObject.toLong(ot.getDynamicObject("parent").getPkValue()) : 0L));
        List<CycleCheckResultWithType> results = new ArrayList<>(otList.size());
        for (DynamicObject ot : otList) {
            long startBo = ot.getLong("boid");
            Set<Long> visited = new HashSet<>();
            long current = boIdVsParentId.get(startBo);
            // The walk stops at 0 (no parent), at the start team (a cycle), or at a team already
            // seen, which means a loop that does not pass through the start.
            while (current != 0L && current != startBo && visited.add(current)) {
                // Parents of teams outside the batch are loaded once and cached in the map, so
                // later walks reuse them. Example: with batch A→B, stored B→C and stored C→A, the
                // walk from A visits B, loads C, loads A, and reports a cycle.
                current = boIdVsParentId.computeIfAbsent(current, ProjectGroupValidHelper::storedParentId);
            }
            // The result marks a cycle only when the walk ended on the start team.
            results.add(new CycleCheckResultWithType(startBo, current == startBo, AFFILIATION_REL_TYPE));
        }
        return results;
    }

    private static long storedParentId(long boId) {
        DynamicObject[] dys = OTQueryRepository.getInstance().queryOriginalArrById("parent.id", Collections.singleton(boId));
        // An id with no stored team reads as having no parent.
        return dys.length == 0 ? 0L : dys[0].getLong("parent.id");
    }

    /**
     * @return 两个日期都有且 a 的日期晚于 b 时为 true
     */
    public static boolean checkDateLater(Date a, Date b) {
        return a != null && b != null && HRDateTimeUtils.dayAfter(a, b);
    }

    /**
     * @return 两个日期都有且 a 的日期早于 b 时为 true
     */
    public static boolean checkDateEarlier(Date a, Date b) {
        return a != null && b != null && HRDateTimeUtils.dayBefore(a, b);
    }

    /**
     * 新增项目团队：本批次的上级（隶属关系）与协作关系分录
     */
    public static List<CycleCheckResultWithType> checkCoopRel4New(List<DynamicObject> pjtList) {
        return checkCoopRel(pjtList, true, true);
    }

    /**
     * 调整上级：本批次的上级替换已保存的隶属关系
     */
    public static List<CycleCheckResultWithType> checkCoopRel4ParentChange(List<DynamicObject> pjtList) {
        return checkCoopRel(pjtList, true, false);
    }

    /**
     * 调整协作关系：本批次的分录替换已保存的协作关系（隶属关系除外）
     */
    public static List<CycleCheckResultWithType> checkCoopRel4CoopRelChange(List<DynamicObject> pjtList) {
        return checkCoopRel(pjtList, false, true);
    }

    /**
     * 按关系类型检测：从本批次的每个团队沿该类型的关系走，回到自身即成环
     */
    private static List<CycleCheckResultWithType> checkCoopRel(List<DynamicObject> pjtList, boolean withParent, boolean withEntry) {
        // 关系类型 -> 团队 -> 该类型指向的团队；本批次的值优先于已保存的关系
        Map<Long, Map<Long, Set<Long>>> typeVsEdges = new HashMap<>();
        // Insertion order puts affiliation first in the results, followed by cooperation types in
        // the order they first appear in the rows.
        Set<Long> relTypes = new LinkedHashSet<>();
        if (withParent) {
            relTypes.add(AFFILIATION_REL_TYPE);
            Map<Long, Set<Long>> edges = typeVsEdges.computeIfAbsent(AFFILIATION_REL_TYPE, type -> new HashMap<>());
            // Each batch team's affiliation edge is its single parentorg; a missing parent gives
            // 0, which the walk does not expand.
            pjtList.forEach(pjt -> edges.put(pjt.getLong("boid"), Collections.singleton(pjt.getLong("parentorg.id"))));
        }
        if (withEntry) {
            pjtList.forEach(pjt -> pjt.getDynamicObjectCollection("entryentity").forEach(row -> relTypes.add(row.getLong("coopreltype.id"))));
            // Rows without a relation type give 0, which is dropped here.
            relTypes.remove(0L);
            // Affiliation is excluded from entry-based edges, so the parent field is its only
            // batch source.
            relTypes.stream().filter(type -> type != AFFILIATION_REL_TYPE).forEach(type -> {
                Map<Long, Set<Long>> edges = typeVsEdges.computeIfAbsent(type, key -> new HashMap<>());
                // Every batch team gets an edge set for each type, which is empty when it has no
                // rows of that type. Because of this, stored relations of that type are never
                // consulted for batch teams.
                pjtList.forEach(pjt -> edges.put(pjt.getLong("boid"), pjt.getDynamicObjectCollection("entryentity").stream()
                    .filter(row -> row.getLong("coopreltype.id") == type).map(row -> row.getLong("cooporgteam.id")).collect(Collectors.toSet())));
            });
        }
        List<CycleCheckResultWithType> results = new ArrayList<>();
        for (long type : relTypes) {
            Map<Long, Set<Long>> edges = typeVsEdges.get(type);
            for (DynamicObject pjt : pjtList) {
                long startBo = pjt.getLong("boid");
                Set<Long> visited = new HashSet<>();
                // A copy, because the walk removes items from it.
                List<Long> toVisit = new ArrayList<>(edges.get(startBo));
                boolean cycled = false;
                while (!toVisit.isEmpty() && !cycled) {
                    // Taking items from the end makes the walk depth-first.
                    long current = toVisit.remove(toVisit.size() - 1);
                    // Reaching the start on any path marks a cycle and ends the walk.
                    cycled = current == startBo;
                    // 0 and teams already seen are not expanded, so shared targets and loops that
                    // avoid the start cannot repeat forever.
                    if (current != 0L && visited.add(current)) {
                        // A team outside the batch loads its stored relations of this type on
                        // first visit, and the result is cached per type. Example: batch A has
                        // type T to B, with stored B→C and C→A. The walk pops B and loads {C},
                        // pops C and loads {A}, then pops A and reports a cycle.
                        toVisit.addAll(edges.computeIfAbsent(current, team -> storedCoopOrgTeams(team, type)));
                    }
                }
                // One result per batch team and relation type.
                results.add(new CycleCheckResultWithType(startBo, cycled, type));
            }
        }
        return results;
    }

    private static Set<Long> storedCoopOrgTeams(long teamId, long relTypeId) {
        // All enabled current-version relations of the team are loaded, then filtered to the
        // requested type in memory.
        return Arrays.stream(TeamCoopRelRepository.getInstance().queryOriginalArray4EnabledCurrentVersionByOt("coopreltype.id, cooporgteam.id",
                Collections.singleton(teamId)))
            .filter(rel -> rel.getLong("coopreltype.id") == relTypeId).map(rel -> rel.getLong("cooporgteam.id")).collect(Collectors.toSet());
    }
}
