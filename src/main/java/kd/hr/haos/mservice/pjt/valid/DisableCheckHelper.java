/*
 * Validates a batch of project organizations being disabled. check runs batchCheckSameBsed once
 * over the whole batch, then the per-record checks, and does no cooperation-ring check. The date
 * check compares each requested bsed with the later of two lazily loaded values: the stored
 * current version's bsed, and the latest bsed among the organization's cooperation relations.
 * Relations of the affiliation type are left out of that second value. Both maps are built on
 * first use and shared by all records.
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.haos.business.domain.repository.prjorg.PRJOrgRepository;
import kd.hr.haos.business.domain.repository.teamcoop.TeamCoopRelRepository;
import kd.hr.haos.business.service.projectgroup.valid.ProjectGroupValidHelper;
import kd.hr.haos.common.constants.projectgroup.ProjectGroupMDConstants;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * @description 禁用操作校验助手类
 */
public class DisableCheckHelper extends AbstractCheckHelper {
    /**
     * Maps boid to the stored current version, which holds only boid and bsed.
     */
    Map<Long, DynamicObject> boVsCurrentVersionOrg;
    /**
     * Maps org id to the latest bsed among its non-affiliation relations; filled by
     * getBoVsCurrentVersionRelEarliestBsed.
     */
    Map<Long, Date> boVsCurrentVersionRel;

    @Override
    public void init(List<DynamicObject> pjtList) {
        super.init(pjtList);
        super.initChangeTypeDy(ProjectGroupMDConstants.CHANGETYPE_DISABLE_ID);
    }

    public Map<String, List<String>> check() {
        super.batchCheckSameBsed();

        pjtList.forEach(pjt -> {
            checkBsed(pjt);

            super.checkFutureBsed(pjt);
            super.checkChangeSceneAndChangeReason(pjt);
            super.checkMustInput(pjt);
            super.checkEnable(pjt);

            super.checkBdValid(pjt, Collections.singletonList("changescene"));
        });

        return result;
    }

    @Override
    protected String getCheckEnableMessage() {
        return ResManager.loadKDString("只有启用的数据可以禁用", "DisableCheckHelper_1", "hrmp-haos-mservice", new Object[0]);
    }

    @Override
    protected List<String> getMustInputCheckList() {
        return Arrays.asList("changescene", "bsed");
    }

    // 生效日期>=当前生效日期
    private void checkBsed(DynamicObject pjt) {
        Date curEffDt = pjt.getDate("bsed");
        if (curEffDt == null) {
            return;
        }

        // 1.校验生效日期是否大于或等于当前数据生效日期
        DynamicObject curDBDy = getBoVsCurrentVersionOrg().get(pjt.getLong("boid"));
        // The record's boid must exist among the stored versions, or curDBDy is null.
        Date curHisEffDt = curDBDy.getDate("bsed");

        // 2.获取协作关系生效日期并与当前版本生效日期比较， 获取较晚的日期
        Date relEffDt = getBoVsCurrentVersionRelEarliestBsed().get(pjt.getLong("boid"));
        // The bound is the later of the two dates. A version bsed D1 and a later relation bsed D2
        // give D2, so a disable dated between them is flagged. With no relation, the version bsed
        // alone applies.
        Date minEffectDate = curHisEffDt;
        if (relEffDt != null) {
            minEffectDate = relEffDt.after(curHisEffDt) ? relEffDt : curHisEffDt;
        }

        if (ProjectGroupValidHelper.checkDateEarlier(curEffDt, minEffectDate)) {
            // This reuses ChangeCheckHelper's message key, so both classes show the same text.
            String msg = ResManager.loadKDString("生效日期不能早于当前生效日期(%s)", "ChangeCheckHelper_1", "hrmp-haos-mservice", new Object[0]);
            addMsg(pjt, String.format(msg, HRDateTimeUtils.formatDate(minEffectDate)));
        }
    }

    private Map<Long, DynamicObject> getBoVsCurrentVersionOrg() {
        if (boVsCurrentVersionOrg == null) {
            // Each list holds a single boid, so the result is simply the set of batch boids.
            Set<Long> boIdSet = pjtList.stream()
                    .map(dy -> {
                        List<Long> result = new ArrayList<>();
                        result.add(dy.getLong("boid"));
                        return result;
                    }).flatMap(Collection::stream)
                    .collect(Collectors.toSet());

            // 1.项目组织当前版本
            DynamicObject[] pjts = PRJOrgRepository.getInstance().queryOriginalByPks("boid, bsed", boIdSet);
            boVsCurrentVersionOrg =
                    Arrays.stream(pjts)
                            .collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy));
        }
        return boVsCurrentVersionOrg;
    }

    // 组织对应的当前版本协作关系生效日期
    private Map<Long, Date> getBoVsCurrentVersionRelEarliestBsed() {
        if (boVsCurrentVersionRel == null) {
            Set<Long> boIdSet = pjtList.stream()
                    .map(dy -> {
                        List<Long> result = new ArrayList<>();
                        result.add(dy.getLong("boid"));
                        return result;
                    }).flatMap(Collection::stream)
                    .collect(Collectors.toSet());

            // The query loads each relation's owning org id, its date and its type, which are
            // exactly the fields the filter and merge need.
            DynamicObject[] coopRel =
                    TeamCoopRelRepository.getInstance().queryOriginalArray4EnabledCurrentVersionByOt("org.id, bsed, coopreltype.id", boIdSet);
            // For example, two relations dated D1 and a later D2 map to D2. An organization left
            // with no relation after the filter has no entry, and checkBsed then gets null.
            boVsCurrentVersionRel =
                    // 除去类型为1010的协作关系
                    Arrays.stream(coopRel).filter(dy -> dy.getLong("coopreltype.id") != ProjectGroupValidHelper.AFFILIATION_REL_TYPE)
                            // 获取每个组织协作关系中最晚的生效日期
                            .collect(Collectors.toMap(dy -> dy.getLong("org.id"), dy -> dy.getDate("bsed")
                                    , (bsed, bsed2) -> bsed.after(bsed2) ? bsed : bsed2));
        }
        return boVsCurrentVersionRel;
    }
}
