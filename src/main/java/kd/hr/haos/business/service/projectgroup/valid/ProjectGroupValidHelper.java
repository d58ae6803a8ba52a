package kd.hr.haos.business.service.projectgroup.valid;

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
        otList.forEach(ot -> boIdVsParentId.put(ot.getLong("boid"), ot.get("parent") instanceof DynamicObject
            ? DynamicObject.toLong(ot.getDynamicObject("parent").getPkValue()) : 0L));
        List<CycleCheckResultWithType> results = new ArrayList<>(otList.size());
        for (DynamicObject ot : otList) {
            long startBo = ot.getLong("boid");
            Set<Long> visited = new HashSet<>();
            long current = boIdVsParentId.get(startBo);
            while (current != 0L && current != startBo && visited.add(current)) {
                current = boIdVsParentId.computeIfAbsent(current, ProjectGroupValidHelper::storedParentId);
            }
            results.add(new CycleCheckResultWithType(startBo, current == startBo, AFFILIATION_REL_TYPE));
        }
        return results;
    }

    private static long storedParentId(long boId) {
        DynamicObject[] dys = OTQueryRepository.getInstance().queryOriginalArrById("parent.id", Collections.singleton(boId));
        return dys.length == 0 ? 0L : dys[0].getLong("parent.id");
    }
}
