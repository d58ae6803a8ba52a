/*
 * Validates a batch of project groups before their collaboration relations are saved, collecting
 * messages per group through addMsg into the inherited result map that check returns. init hands
 * the batch to the base helper and selects the save-coop-rel change type. check runs a batch-wide
 * same-bsed check, then for each group the inherited checks followed by three local date and boid
 * checks, and last a ring check over the whole batch only when isCoopEntryCheck holds. The local
 * checks share two maps that are built lazily, on first use, from two TeamCoopRelRepository
 * queries covering the whole pjtList, so pjtList must be set by init before check runs.
 */
package kd.hr.haos.mservice.pjt.valid;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.haos.business.domain.repository.teamcoop.TeamCoopRelRepository;
import kd.hr.haos.business.service.projectgroup.valid.ProjectGroupValidHelper;
import kd.hr.haos.business.util.LocalDateRangeUtils;
import kd.hr.haos.common.constants.projectgroup.ProjectGroupMDConstants;
import kd.hr.haos.common.model.cascade.CycleCheckResultWithType;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 变更协作关系
 *
 */
public class SaveCoopRelCheckHelper extends AbstractCheckHelper {

    /**
     * Current-version bsed keyed by relation boid, covering every entry row in the batch; it stays
     * null until initCoopRelMap runs.
     */
    Map<Long, Date> coopRelBoIdVsBsed;
    /**
     * Enabled current relations grouped by their org.id, which the checks look up with the project
     * group's own boid.
     */
    Map<Long, List<DynamicObject>> boVsCoopRelList;

    @Override
    public void init(List<DynamicObject> pjtList) {
        super.init(pjtList);
        super.initChangeTypeDy(ProjectGroupMDConstants.CHANGETYPE_SAVE_COOP_REL);
    }

    public Map<String, List<String>> check() {

        // 批次内校验
        super.batchCheckSameBsed();

        // 遍历批次校验
        pjtList.forEach(pjt -> {
            super.checkFutureBsed(pjt);
            super.checkChangeSceneAndChangeReason(pjt);
            super.checkEnable(pjt);
            super.checkEntryMustInput(pjt);
            super.checkCoopRelType(pjt);
            super.checkCoopOrg(pjt);
            super.checkMustInput(pjt);
            super.checkBdValid(pjt, Collections.singletonList("changescene"));
            // Each of the three local checks returns at once when the header bsed is null; that
            // case is reported by checkMustInput above.
            this.checkCoopRelBoId(pjt);
            this.checkBsed(pjt);
            this.checkCoopRelBsed(pjt);
        });

        // 校验协作关系闭环
        if (isCoopEntryCheck()) {
            // Runs once for the whole batch after every group's own checks, because a ring can
            // span several groups.
            super.batchCheckCoopRelIsRinged();
        }

        return result;
    }

    @Override
    protected List<CycleCheckResultWithType> doBatchCheckCoopRelIsRinged() {
        return ProjectGroupValidHelper.checkCoopRel4CoopRelChange(pjtList);
    }

    @Override
    protected List<String> getMustInputCheckList() {
        // Header fields that checkMustInput requires for this change type.
        return Arrays.asList("changescene", "bsed");
    }

    @Override
    protected String getCheckCoopOrgMessage() {
        return ResManager.loadKDString("协作关系分录第%1$s行：生效日期不能早于协作组织的最早生效日期(%2$s)", "SaveCoopRelCheckHelper_2", "hrmp-haos-mservice");
    }

    /**
     * Each non-zero cooprelboid in the entry must be one of the relations currently held by this
     * group, found through the group's boid. Rows with 0 are skipped. Messages use 1-based row
     * numbers, so the third row reports 3.
     */
    private void checkCoopRelBoId(DynamicObject pjt) {
        Date effDate = pjt.getDate("bsed");
        if (effDate == null) {
            return;
        }
        DynamicObjectCollection coopRelEntry = pjt.getDynamicObjectCollection("entryentity");

        List<DynamicObject> coopRelList = getBoVsCoopRelList().getOrDefault(pjt.getLong("boid"), Collections.emptyList());
        Set<Long> coopRelBoIdSet = coopRelList.stream().map(coopRel -> coopRel.getLong("boid")).collect(Collectors.toSet());

        for (int i = 0; i < coopRelEntry.size(); i++) {
            long coopRelId = coopRelEntry.get(i).getLong("cooprelboid");
            if (coopRelId == 0L) {
                continue;
            }
            // 校验协作关系的boId是否存在
            boolean exist = coopRelBoIdSet.contains(coopRelId);
            if (!exist) {
                String msg = ResManager.loadKDString("协作关系分录第%s行：协作关系boid传值不存在",
                        "SaveCoopRelCheckHelper_4", "hrmp-haos-mservice");
                addMsg(pjt, String.format(msg, i+1));
            }
        }
    }

    /**
     * Reports at most one message per group, when the header bsed falls before the group's
     * establishmentdate.
     */
    private void checkBsed(DynamicObject pjt) {
        Date effDate = pjt.getDate("bsed");
        if (effDate == null) {
            return;
        }
        // 校验生效日期与项目团队成立日期
        Date estDate = pjt.getDate("establishmentdate");
        if (ProjectGroupValidHelper.checkDateEarlier(effDate, estDate)) {
            String msg = ResManager.loadKDString("生效日期不能早于项目团队成立日期(%s)",
                    "SaveCoopRelCheckHelper_3", "hrmp-haos-mservice");
            addMsg(pjt, String.format(msg, HRDateTimeUtils.formatDate(estDate)));
        }
    }

    /**
     * Bsed must not be earlier than the current bsed of any relation kept in the entry. It must
     * also not be earlier than the latest current bsed of relations the entry drops.
     */
    private void checkCoopRelBsed(DynamicObject pjt) {
        Date effDate = pjt.getDate("bsed");
        if (effDate == null) {
            return;
        }
        DynamicObjectCollection coopRelEntry = pjt.getDynamicObjectCollection("entryentity");

        // 遍历每行协作关系,生效日期不早于原有生效日期
        for (int i = 0; i < coopRelEntry.size(); i++) {
            long coopRelId = coopRelEntry.get(i).getLong("cooprelboid");
            if (coopRelId == 0L) {
                continue;
            }
            // Relations with no current version in the map produce no date message from this loop.
            Date bsed = getCoopRelBoIdVsBsed().get(coopRelId);
            if (bsed != null && ProjectGroupValidHelper.checkDateEarlier(effDate, bsed)) {
                String msg = ResManager.loadKDString("协作关系分录第%1$s行：生效日期不能早于当前日期(%2$s)",
                        "SaveCoopRelCheckHelper_5", "hrmp-haos-mservice");
                addMsg(pjt, String.format(msg, i+1, HRDateTimeUtils.formatDate(bsed)));
            }
        }

        // 被删除的协作关系：生效日期不能早于其当前生效日期
        List<DynamicObject> effectingCoopRel = getBoVsCoopRelList().getOrDefault(pjt.getLong("boid"), Collections.emptyList());
        // A row without a boid adds 0 to this set, and 0 matches no existing relation.
        Set<Long> curBatchCoopRelBoSet = coopRelEntry.stream().map(dy -> dy.getLong("cooprelboid")).collect(Collectors.toSet());
        // Relations that this group currently holds but that the entry leaves out count as
        // deleted. Example: the group holds 101 and 102, and the entry lists 101 plus a 0 row, so
        // 102 is deleted.
        List<DynamicObject> deleteCoopRelList = effectingCoopRel.stream().filter(coopRel -> !curBatchCoopRelBoSet.contains(coopRel.getLong("boid"))).collect(Collectors.toList());
        // When nothing is dropped, there is no deleted-relation date to compare against.
        if (deleteCoopRelList.size() == 0) {
            return;
        }
        List<Date> effectingBsedList = deleteCoopRelList.stream().map(dy -> dy.getDate("bsed")).collect(Collectors.toList());
        // The latest bsed among the deleted relations is compared. Example: 2024-03-01 and
        // 2024-05-01 give 2024-05-01.
        Date maxDate = LocalDateRangeUtils.getMaxDate(effectingBsedList);
        if (ProjectGroupValidHelper.checkDateEarlier(effDate, maxDate)) {
            String msg = ResManager.loadKDString("生效日期不能早于被删除协作关系的当前生效日期(%s)",
                    "SaveCoopRelCheckHelper_6", "hrmp-haos-mservice");
            addMsg(pjt, String.format(msg, HRDateTimeUtils.formatDate(maxDate)));
        }

    }

    @Override
    protected String getCheckEnableMessage() {
        return ResManager.loadKDString("只有启用的数据可以变更", "SaveCoopRelCheckHelper_1", "hrmp-haos-mservice");
    }

    /**
     * Both getters share one initCoopRelMap call, so whichever getter runs first loads both maps
     * for the rest of the batch.
     */
    private Map<Long, Date> getCoopRelBoIdVsBsed() {
        if (coopRelBoIdVsBsed == null) {
            initCoopRelMap();
        }
        return coopRelBoIdVsBsed;
    }

    private Map<Long, List<DynamicObject>> getBoVsCoopRelList() {
        if (boVsCoopRelList == null) {
            initCoopRelMap();
        }
        return boVsCoopRelList;
    }

    /**
     * Makes one query over the entry boids of all groups (a 0 is included for rows that have none)
     * and one query over the groups' boids. Only rows flagged iscurrentversion enter the bsed map.
     * If two current rows share a boid, Collectors.toMap throws IllegalStateException.
     */
    private void initCoopRelMap() {
        // 协作关系boid vs bsed
        Set<Long> coopRelBoIdSet = pjtList.stream()
                .map(pjt -> pjt.getDynamicObjectCollection("entryentity"))
                .flatMap(Collection::stream)
                .map(coopRow -> coopRow.getLong("cooprelboid"))
                .collect(Collectors.toSet());
        DynamicObject[] coopRelDys = TeamCoopRelRepository.getInstance().queryOriginalArrayById("id, boid, bsed, iscurrentversion", coopRelBoIdSet);
        coopRelBoIdVsBsed = Arrays.stream(coopRelDys).filter(dy -> dy.getBoolean("iscurrentversion"))
                .collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy.getDate("bsed")));

        // 项目组织boId vs 当前生效的协作关系
        Set<Long> boSet = pjtList.stream().map(pjt -> pjt.getLong("boid")).collect(Collectors.toSet());
        DynamicObject[] allCoopRelDys = TeamCoopRelRepository.getInstance().queryOriginalArray4EnabledCurrentVersionWithoutAdByOt("id, org.id, boid, bsed", boSet);
        boVsCoopRelList = Arrays.stream(allCoopRelDys).collect(Collectors.groupingBy(coopRelDy -> coopRelDy.getLong("org.id")));
    }

}
