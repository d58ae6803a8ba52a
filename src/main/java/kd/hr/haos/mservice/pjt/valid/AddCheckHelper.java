/*
 * Validates a batch of new project organizations and returns the inherited result map, which the
 * checks fill through addMsg. init passes the batch to the base class and selects the "new" change
 * type, so it must run before check, since every step reads pjtList. check runs the per-record
 * checks in a fixed order and then, when coop-entry checking is on, one batch-wide
 * cooperation-ring check. Two lookup maps are built lazily on first use and reused for every
 * record: parent current versions plus the batch itself for the date check, and stored-plus-batch
 * numbers for the uniqueness check.
 */
package kd.hr.haos.mservice.pjt.valid;

import com.google.common.collect.Streams;

import java.util.ArrayList;
import java.util.Arrays;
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
 * @description 项目组织新增校验助手类
 */
public class AddCheckHelper extends AbstractCheckHelper {
    // boId 和 该boId在新增前的当前版本记录的映射
    Map<Long, DynamicObject> boVsCurrentVersionOrg;

    /**
     * Maps each number to the boids of every stored current record and every batch record that
     * carries it; getNumberVsBoList builds it once.
     */
    Map<String, List<Long>> numberVsBoList;

    @Override
    public void init(List<DynamicObject> pjtList) {
        super.init(pjtList);
        super.initChangeTypeDy(ProjectGroupMDConstants.CHANGE_TYPE_NEW);
    }

    public Map<String, List<String>> check() {
        // checkBsed and checkNumber run the database lookups on the first record only; later
        // records read the cached maps.
        pjtList.forEach(pjt -> {
            // 1.必录项、合法性校验
            super.checkChangeSceneAndChangeReason(pjt);
            super.checkFutureEstablishmentDate(pjt);
            checkBsed(pjt);
            checkNumber(pjt);
            super.checkProjectName(pjt);
            super.checkEntryMustInput(pjt);
            super.checkCoopRelType(pjt);
            super.checkName(pjt);
            super.checkCoopOrg(pjt);
            super.checkMustInput(pjt);
            // 基础字段
            super.checkBdValid(pjt, Arrays.asList("changescene", "parentorg"));
        });

        // 2.协作关系闭环校验
        if (isCoopEntryCheck()) {
            super.batchCheckCoopRelIsRinged();
        }

        return result;
    }

    @Override
    protected List<String> getMustInputCheckList() {
        return Arrays.asList("establishmentdate", "changescene", "number", "name", "parentorg");
    }

    @Override
    protected String getCheckCoopOrgMessage() {
        // This template has two positional placeholders, the coop entry row and a date, and they
        // are not filled here.
        return ResManager.loadKDString("协作关系分录第%1$s行:成立日期不能早于协作组织的最早生效日期(%2$s)",
                "AddCheckHelper_3", "hrmp-haos-mservice",
                new Object[] {});
    }

    // 生效日期>=上级成立日期
    private void checkBsed(DynamicObject pjt) {
        // The record's bsed serves as its establishment date. A parent that is not a stored
        // project org, not an admin org and not another record of this batch is missing from the
        // map, so the check is skipped, as it is when bsed is absent.
        Date curEffDtOrSayEstDate = pjt.getDate("bsed");
        long parentBoId = pjt.getLong("parentorg.id");
        DynamicObject parentDy = getBoVsCurrentVersionOrg().get(parentBoId);
        if (curEffDtOrSayEstDate == null || parentDy == null) {
            return;
        }

        Date parentEstDate = parentDy.getDate("establishmentdate");

        // 1.校验生效日期是否大于或等于上级成立日期
        if (ProjectGroupValidHelper.checkDateEarlier(curEffDtOrSayEstDate, parentEstDate)) {
            String msg = ResManager.loadKDString("成立日期不能早于上级的成立日期(%s)",
                    "AddCheckHelper_0", "hrmp-haos-mservice", new Object[0]);
            addMsg(pjt, String.format(msg, HRDateTimeUtils.formatDate(parentEstDate)));
        }
    }

    @Override
    protected List<CycleCheckResultWithType> doBatchCheckCoopRelIsRinged() {
        return ProjectGroupValidHelper.checkCoopRel4New(pjtList);
    }

    private void checkNumber(DynamicObject pjt) {
        String number = pjt.getString("number");

        // Every batch record sits in its own number's list, so a size of 1 means no clash. For
        // example, a stored record and this new one sharing a number give two boids and are
        // flagged, and two batch records that share a number are both flagged.
        List<Long> boList = getNumberVsBoList().getOrDefault(number, Collections.emptyList());
        if (boList.size() > 1) {
            String msg = ResManager.loadKDString("编码必须唯一", "AddCheckHelper_2", "hrmp-haos-mservice", new Object[0]);
            addMsg(pjt, msg);
        }
    }

    /**
     * 新增前父级当前版本
     */
    private Map<Long, DynamicObject> getBoVsCurrentVersionOrg() {
        if (boVsCurrentVersionOrg == null) {
            Set<Long> parentBoIdSet = pjtList.stream()
                    .map(dy -> dy.getLong("parentorg.id")).collect(Collectors.toSet());

            // 1.父级当前版本，项目组织{boid, establishmentdate}
            DynamicObject[] parentPjts =
                    PRJOrgRepository.getInstance().queryOriginalByPks("boid, establishmentdate", parentBoIdSet);

            // 2.父级当前版本，行政组织{boid, establishmentdate}
            DynamicObject[] parentAdOrgs =
                    AdOrgRepository.getInstance().queryOrgInfoByBoId("boid, establishmentdate", new ArrayList<>(parentBoIdSet));

            // Merges three sources: parent project orgs, batch records keyed by their own boid so
            // that a parent inside the same batch is found, and parent admin orgs.
            // Collectors.toMap throws IllegalStateException if a boid comes from more than one
            // source.
            boVsCurrentVersionOrg = Stream.of(
                            // 1.父级当前版本
                            Arrays.stream(parentPjts)
                            // 2.新增记录
                            , pjtList.stream()
                            // 3.父级当前版本，行政组织
                            , Arrays.stream(parentAdOrgs))
                    .flatMap(stream -> Streams.concat(stream))
                    .collect(Collectors.toMap(dy -> dy.getLong("boid"), dy -> dy));
        }
        return boVsCurrentVersionOrg;
    }

    // 编号唯一性校验
    private Map<String, List<Long>> getNumberVsBoList() {
        if (numberVsBoList == null) {
            // Only numbers present in the batch are queried, so no unrelated stored numbers enter
            // the map.
            Set<String> numberSet = pjtList.stream().map(dy -> dy.getString("number")).collect(Collectors.toSet());
            // 1.当前存量数据编码
            DynamicObject[] dbPjtList = PRJOrgRepository.getInstance().queryOriginalArrayCurrentDataByNumber("boid, number", numberSet);

            // 2.存量数据和分录中的编码放在一起，查看是否有重复
            numberVsBoList = Stream.concat(
                            // 存量数据
                            Arrays.stream(dbPjtList),
                            // 分录中的数据
                            pjtList.stream()
                    )
                    // 编码
                    .collect(Collectors.groupingBy(dy -> dy.getString("number")
                            // 编码对应的同一业务主体id
                            , Collectors.mapping(dy -> dy.getLong("boid"), Collectors.<Long>toList())));
        }
        return numberVsBoList;
    }
}
