/*
 * Validates a batch of changes to existing project organizations in one of two modes, chosen by
 * the constructor flag: parent change or information change. The flag picks the change type in
 * init, the required fields, which base-data fields are validated, whether the parent
 * business-unit check runs, and whether the cooperation-ring check runs. Every per-record check
 * reads one lazily built map of current versions, loaded for both each record's own boid and its
 * parent id. Comparisons with stored values and with the parent's dates therefore come from the
 * same lookup.
 */
package kd.hr.haos.mservice.pjt.valid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.haos.business.domain.repository.adorg.AdOrgRepository;
import kd.hr.haos.business.domain.repository.prjorg.PRJOrgRepository;
import kd.hr.haos.business.service.projectgroup.valid.ProjectGroupValidHelper;
import kd.hr.haos.common.constants.projectgroup.ProjectGroupMDConstants;
import kd.hr.haos.common.model.cascade.CycleCheckResultWithType;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * @description 项目组织变更校验
 */
public class ChangeCheckHelper extends AbstractCheckHelper {
    /**
     * Mode flag, read through isParentChange; only the constructor sets it.
     */
    boolean parentChange;

    // boId 和 该boId在变更前的当前版本记录的映射
    Map<Long, DynamicObject> boVsCurrentVersionOrg;

    public ChangeCheckHelper(boolean parentChange) {
        this.parentChange = parentChange;
    }

    @Override
    public void init(List<DynamicObject> pjtList) {
        super.init(pjtList);
        super.initChangeTypeDy(isParentChange() ?
                ProjectGroupMDConstants.CHANGETYPE_CHANGEPARENT : ProjectGroupMDConstants.CHANGETYPE_CHANGEPINFO);
    }

    public Map<String, List<String>> check() {
        // checkParentChange runs first and triggers the database lookup on the first record; the
        // later checks and records reuse the cached map.
        pjtList.forEach(pjt -> {
            // 1.必录项、合法性校验
            checkParentChange(pjt);
            checkBsed(pjt);
            super.checkFutureBsed(pjt);
            super.checkChangeSceneAndChangeReason(pjt);
            super.checkName(pjt);
            super.checkProjectName(pjt);
            super.checkEnable(pjt);
            super.checkMustInput(pjt);
            // In parent-change mode parentorg is validated as base data together with changescene;
            // otherwise only changescene is validated.
            if (isParentChange()) {
                // 上级组织的业务单元
                checkParentBu(pjt);
                // 更新上级组织
                super.checkBdValid(pjt, Arrays.asList("changescene", "parentorg"));
            } else {
                super.checkBdValid(pjt, Collections.singletonList("changescene"));
            }
        });

        // 2.协作关系闭环校验
        if (isCoopEntryCheck()) {
            batchCheckCoopRelIsRinged();
        }

        return result;
    }

    /**
     * 上级组织的业务单元必须是同一个
     */
    private void checkParentBu(DynamicObject pjt) {
        // A zero parent business unit skips the check. Otherwise the units must match: a parent in
        // unit 5 with the record in unit 7 is flagged.
        long parentBuId = pjt.getLong("parentorg.org.id");
        if (parentBuId == 0L) {
            return;
        }

        long curBuId = pjt.getLong("org.id");
        if (parentBuId != curBuId) {
            String msg = ResManager.loadKDString("不能选择不同业务单元的组织作为上级",
                    "ChangeCheckHelper_6", "hrmp-haos-mservice", new Object[0]);
            addMsg(pjt, msg);
        }
    }

    /**
     * 必录项校验<br>
     * <ol>
     * <li>定义必录项字段
     * <li>对必录项，进行校验
     * </ol>
     */
    @Override
    protected List<String> getMustInputCheckList() {
        // parentorg is required only when the parent is being changed.
        if (isParentChange()) {
            return Arrays.asList("number", "name", "parentorg", "bsed", "changescene");
        } else {
            return Arrays.asList("number", "name", "bsed", "changescene");
        }
    }

    /**
     * 启用状态校验<br>
     * 1.只设置启用的数据可以变更
     */
    @Override
    protected String getCheckEnableMessage() {
        return ResManager.loadKDString("只有启用的数据可以变更", "ChangeCheckHelper_5", "hrmp-haos-mservice", new Object[0]);
    }

    /**
     * 上级组织变更，校验
     */
    private void checkParentChange(DynamicObject pjt) {
        if (isParentChange()) {
            // The record's boid must be found among the current versions, or curDbData is null. A
            // requested parent equal to the stored one is flagged, for example stored parent 20
            // and requested parent 20. A parent id of 0 skips the comparison and leaves the empty
            // field to checkMustInput.
            DynamicObject curDbData = getBoVsCurrentVersionOrg().get(pjt.getLong("boid"));
            if (pjt.getLong("parentorg.id") != 0
                    && curDbData.getLong("parentorg.id") == pjt.getLong("parentorg.id")) {
                String msg = ResManager.loadKDString("调整上级必须变更上级", "ChangeCheckHelper_4",
                        "hrmp-haos-mservice", new Object[0]);
                addMsg(pjt, msg);
            }
        }
    }

    // 生效日期>=上级成立日期
    private void checkBsed(DynamicObject pjt) {
        Date curEffDt = pjt.getDate("bsed");
        if (curEffDt == null) {
            return;
        }

        long parentBoId = pjt.getLong("parentorg.id");

        // 1.校验生效日期是否大于或等于上级成立日期(调整上级校验，校验新上级)
        if (isParentChange()) {
            DynamicObject parentDy = getBoVsCurrentVersionOrg().get(parentBoId);
            if (parentDy != null) {
                // 新上级的成立日期
                Date parentEstDate = parentDy.getDate("establishmentdate");
                if (ProjectGroupValidHelper.checkDateEarlier(curEffDt, parentEstDate)) {
                    String msg = ResManager.loadKDString("生效日期不能早于上级最早生效日期(%s)", "ChangeCheckHelper_0"
                            , "hrmp-haos-mservice", new Object[0]);
                    addMsg(pjt, String.format(msg, HRDateTimeUtils.formatDate(parentEstDate)));
                }
            }
        }

        // 2.校验生效日期是否大于或等于当前生效日期
        DynamicObject curDBDy = getBoVsCurrentVersionOrg().get(pjt.getLong("boid"));
        Date curHisEffDt = curDBDy.getDate("bsed");

        if (ProjectGroupValidHelper.checkDateEarlier(curEffDt, curHisEffDt)) {
            String msg = ResManager.loadKDString("生效日期不能早于当前生效日期(%s)", "ChangeCheckHelper_1", "hrmp-haos-mservice", new Object[0]);
            addMsg(pjt, String.format(msg, HRDateTimeUtils.formatDate(curHisEffDt)));
        }
    }

    // 1.协作关系闭环校验
    @Override
    public void batchCheckCoopRelIsRinged() {
        // 信息变更，不需要进行闭环校验
        if (isParentChange()) {
            super.batchCheckCoopRelIsRinged();
        }
    }

    @Override
    protected List<CycleCheckResultWithType> doBatchCheckCoopRelIsRinged() {
        return ProjectGroupValidHelper.checkCoopRel4ParentChange(pjtList);
    }

    // 上级ID和boId对应当前版本数据
    private Map<Long, DynamicObject> getBoVsCurrentVersionOrg() {
        if (boVsCurrentVersionOrg == null) {
            // Each record contributes its parent id and its own boid, so record 10 under parent 20
            // yields {10, 20}. A record without a parent adds 0.
            Set<Long> parentBoIdSet = pjtList.stream()
                    .map(dy -> {
                        List<Long> result = new ArrayList<>();
                        result.add(dy.getLong("parentorg.id"));
                        result.add(dy.getLong("boid"));
                        return result;
                    }).flatMap(Collection::stream)
                    .collect(Collectors.toSet());

            // 1.当前版本，项目组织
            DynamicObject[] pjts = PRJOrgRepository.getInstance().queryOriginalByPks(
                    "boid, bsed, parentorg.id, establishmentdate", parentBoIdSet);

            // 2.当前版本，行政组织
            DynamicObject[] adOrgs = AdOrgRepository.getInstance()
                    .queryOrgInfoByBoId("boid, bsed, establishmentdate", new ArrayList<>(parentBoIdSet));

            // Collectors.toMap throws IllegalStateException if one boid is returned by both the
            // project-org and admin-org queries. Admin-org rows are loaded without parentorg.id.
            boVsCurrentVersionOrg = Stream.concat(
                            // 1.当前版本，项目组织
                            Arrays.stream(pjts)
                            // 2.当前版本，行政组织
                            , Arrays.stream(adOrgs))
                    .collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy));
        }
        return boVsCurrentVersionOrg;
    }

    private boolean isParentChange() {
        return parentChange;
    }

    private boolean isInfoChange() {
        return !parentChange;
    }
}
