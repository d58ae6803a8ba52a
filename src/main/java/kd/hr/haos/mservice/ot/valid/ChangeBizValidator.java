/*
 * Validates a batch of organization rows for a change operation, deciding per row whether its
 * parent is being changed and picking the required-field and reference-field lists to match.
 * valid() runs each row through inherited and local checks, recording failures through addMsg.
 * Rows whose parent differs from the stored one are gathered into parentChangedList. After the
 * loop those rows go to a batch cooperation-relation check whose override reads parentChangedList,
 * so valid() must run first. The child lookup map is built lazily on first use and then cached in
 * parentMap.
 */
package kd.hr.haos.mservice.ot.valid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.haos.business.domain.repository.orgteam.OTQueryRepository;
import kd.hr.haos.business.service.projectgroup.valid.ProjectGroupValidHelper;
import kd.hr.haos.common.model.cascade.CycleCheckResultWithType;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 变更组织、变更上级组织业务级校验.
 */
public class ChangeBizValidator extends AbstractBizValidator {

    // 变更上级组织
    private List<DynamicObject> parentChangedList;

    /**
     * Cache built by getParentMap: the key is a parent id, the value is its stored children
     * outside this batch plus batch rows placed under their new parent; it stays null until first
     * use.
     */
    private Map<Long, List<DynamicObject>> parentMap;

    public ChangeBizValidator(List<DynamicObject> otList) {
        super(otList);
    }

    @Override
    public void valid() {
        // Reset on every valid() call so the later batch check only sees rows from this run.
        parentChangedList = new ArrayList<>(otList.size());

        List<String> parentMustInput = Arrays.asList("org", "number", "name", "parent", "bsed", "otclassify");
        List<String> changeMustInput = Arrays.asList("org", "number", "name", "bsed", "otclassify");

        List<String> parentValid = Arrays.asList("org", "parent", "otclassify");
        List<String> changeValid = Arrays.asList("org", "otclassify");

        // 逐条进行校验
        otList.forEach(otDy -> {
            // 是否变更上级组织
            boolean parentChange = parentChange(otDy);

            // 必录项validate
            checkMustInput(otDy, parentChange ? parentMustInput : changeMustInput);

            // 关联基础资料validate
            checkBdValid(otDy, parentChange ? parentValid : changeValid);

            // 停用的组织不能进行该操作
            checkEnableValid(otDy);

            // 编码重复、超长
            checkNumber(otDy);

            // 名称超长
            checkName(otDy);

            // 生效日期不能在未来日期之后
            checkFutureDate(otDy);

            // 生效日期不能早于上一版本的日期
            if ("1".equals(otDy.getString("enable"))) {
                // The check against the previous version's date runs only for rows whose enable
                // value is "1".
                checkEffDate(otDy);
            }

            // 组织已停用
            checkEnable(otDy);

            // 文本长度校验
            checkTextLength(otDy);

            // 变更时生效时间时，不能晚于下级组织的时间
            checkEffDateByChild(otDy);

            // 变更上级组织时的生效时间不能早于新的上级组织的时间
            if (parentChange) {
                // 上级组织已停用
                checkParentEnable(otDy);
                // 不存在上下级组织有效期不一致问题
                checkEffDateByParent(otDy);

                // Collected here so the cooperation check handles all moved rows in one pass after
                // the loop.
                parentChangedList.add(otDy);
            }
        });

        // 变更上级组织后的协作关系校验
        if (!CollectionUtils.isEmpty(parentChangedList)) {
            // Skipped when no row changed parent, so plain changes trigger no cooperation lookup.
            batchCheckCoopAff();
        }
    }

    @Override
    protected List<CycleCheckResultWithType> doBatchCheckCoopRelIsRinged() {
        // Passes only the rows whose parent changed, collected during valid(), with true as the
        // second argument.
        return ProjectGroupValidHelper.checkCoopAffRel(parentChangedList, true);
    }

    /**
     * 变更上下级关系后，不能存在上下级组织有效期不一致问题
     */
    private void checkEffDateByParent(DynamicObject otDy) {
        Date curEffDt = otDy.getDate("bsed");
        if (curEffDt == null) {
            return;
        }
        // 新上级的组织
        long parentBoId = getParentId(otDy);
        // Looks the new parent up in the stored map; if it is not found, the check passes without
        // a message.
        DynamicObject parentDy = getCurrentOtMap().get(parentBoId);
        if (parentDy != null) {
            // 上级的首版
            Date firstEffDate = parentDy.getDate("firstbsed");
            // Fails when the row's bsed is before the new parent's firstbsed; an equal date
            // passes.
            if (curEffDt.compareTo(firstEffDate) < 0) {
                addMsg(otDy, String.format(ResManager.loadKDString("生效日期不能早于上级组织的最早生效日期%s", "AbstractBizValidator_7", "hrmp-haos-mservice"),
                    HRDateTimeUtils.formatDate(firstEffDate)));
            }
        }
    }

    /**
     * 变更生效时间时，不能晚于子组织的时间
     */
    private void checkEffDateByChild(DynamicObject otDy) {
        Date curEffDt = otDy.getDate("bsed");
        // Only rows whose enable value is "10" and that carry a bsed are checked against their
        // children.
        if (!"10".equals(otDy.getString("enable")) || curEffDt == null) {
            return;
        }

        // 当前组织的下级组织
        List<DynamicObject> list = getParentMap().get(otDy.getLong("boid"));
        if (CollectionUtils.isEmpty(list)) {
            return;
        }

        // Reports only the first child whose firstbsed is earlier than this row's bsed; equal
        // dates pass.
        Optional<DynamicObject> opt = list.stream().filter(dy -> curEffDt.compareTo(dy.getDate("firstbsed")) > 0)
            .findFirst();

        opt.ifPresent(dynamicObject -> addMsg(otDy, String.format(ResManager.loadKDString("生效日期不能晚于下级组织的最早生效日期%s", "ChangeBizValidator_1", "hrmp-haos-mservice"),
            HRDateTimeUtils.formatDate(dynamicObject.getDate("firstbsed")))));
    }

    /**
     * 组织已停用
     */
    private void checkEnable(DynamicObject otDy) {
        // Reads the enable state from the stored record rather than the incoming row, so the check
        // reflects stored state whatever value the row sends.
        DynamicObject curDy = getCurrentOtMap().get(otDy.getLong("boid"));
        String enable = curDy.getString("enable");
        if ("0".equals(enable)) {
            addMsg(otDy, ResManager.loadKDString("组织已停用", "ChangeBizValidator_0", "hrmp-haos-mservice"));
        }
    }

    /**
     * 上级组织是否变化
     */
    private boolean parentChange(DynamicObject otDy) {
        DynamicObject dbDy = getCurrentOtMap().get((otDy.getLong("boid")));
        // Compares the requested parent id with the stored parent.id; for example, a row asking
        // for parent 5 whose stored parent is 3 returns true and gets the lists that also require
        // and validate "parent".
        return getParentId(otDy) != dbDy.getLong("parent.id");
    }

    /**
     * 取出所有上级组织为待变更行的下级组织
     *
     * @return key:parentId value:下级组织
     */
    private Map<Long, List<DynamicObject>> getParentMap() {
        // Built once per validator instance; calls for later rows reuse the same map.
        if (parentMap != null) {
            return parentMap;
        }

        // Only boids of rows whose enable is "10" are used as parents for the child query,
        // matching the filter in checkEffDateByChild.
        Set<Long> set =
            otList.stream().filter(otDy -> "10".equals(otDy.getString("enable"))).map(otDy -> otDy.getLong("boid"))
                .collect(Collectors.toSet());

        DynamicObjectCollection col =
            OTQueryRepository.getInstance().queryColByParent("firstbsed,boid,bsed,parent.id,enable", set);

        // 为了排除本批次变更组织的下级，因为当前数据可能已经变更上级组织，所以parentId为新的上级组织id
        Set<Long> orgSet = getOtMap().keySet();
        // Stored children that are themselves in this batch are dropped because their stored
        // parent.id may be stale; they are re-added below under their new parent.
        parentMap = col.stream().filter(otDy -> !orgSet.contains(otDy.getLong("boid")))
            .collect(Collectors.groupingBy(dy -> dy.getLong("parent.id")));

        otList.forEach(otDy -> {
            long parentId = getParentId(otDy);
            // A parent id of 0 means no parent, so such rows are not grouped.
            if (0 != parentId) {
                List<DynamicObject> list = parentMap.computeIfAbsent(getParentId(otDy), k -> new ArrayList<>(10));
                list.add(otDy);
            }
        });

        return parentMap;
    }

}
