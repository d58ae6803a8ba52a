/*
 * Validates a batch of org teams being added. valid() runs every per-row check in a fixed order
 * and collects messages rather than stopping at the first, then runs the batch cycle check, which
 * the base class skips once any message exists. The cycle check itself is delegated to
 * ProjectGroupValidHelper.checkCoopAffRel. Structure numbers are checked for length, for the ASCII
 * exclamation mark and for uniqueness across stored data and the batch.
 */
package kd.hr.haos.mservice.ot.valid;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.haos.business.domain.repository.orgteam.OTQueryRepository;
import kd.hr.haos.business.service.projectgroup.valid.ProjectGroupValidHelper;
import kd.hr.haos.common.model.cascade.CycleCheckResultWithType;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class AddBizValidator extends AbstractBizValidator {
    /**
     * Built once by checkStructNumber: boids per structure number from stored rows and batch rows
     * together.
     */
    private Map<String, List<Long>> structNumberVsBoList;

    public AddBizValidator(List<DynamicObject> otList) {
        super(otList);
    }

    @Override
    public void valid() {
        List<String> mustInput = Arrays.asList("org", "number", "name", "parent",
            "bsed", "otclassify", "structnumber");

        // Reference fields that must resolve to a DynamicObject whenever they are set.
        List<String> valid = Arrays.asList("org", "parent", "otclassify");

        otList.forEach(otDy -> {
            checkMustInput(otDy, mustInput);
            checkBdValid(otDy, valid);
            checkEnableValid(otDy);

            checkNumber(otDy);
            checkName(otDy);
            checkStructNumber(otDy);

            checkFutureDate(otDy);
            checkTextLength(otDy);
            checkEffDateByParent(otDy);
            checkParentEnable(otDy);
        });

        batchCheckCoopAff();
    }

    @Override
    protected List<CycleCheckResultWithType> doBatchCheckCoopRelIsRinged() {
        return ProjectGroupValidHelper.checkCoopAffRel(otList, false);
    }

    private void checkEffDateByParent(DynamicObject otDy) {
        Date curEffDt = otDy.getDate("bsed");
        if (curEffDt == null) {
            return;
        }

        // The parent comes from the batch first and then from stored data; if no parent is found,
        // there is nothing to check.
        DynamicObject parentDy = getParentDy(otDy);
        if (parentDy == null) {
            return;
        }
        Date firstEffDate = parentDy.getDate("firstbsed");
        // The new org may not start before its parent first took effect, read from firstbsed.
        if (curEffDt.compareTo(firstEffDate) < 0) {
            addMsg(otDy, String.format(ResManager.loadKDString("生效日期不能早于上级组织的最早生效日期%s", "AbstractBizValidator_7", "hrmp-haos-mservice", new Object[0]), HRDateTimeUtils.formatDate(firstEffDate)));
        }
    }

    private void checkStructNumber(DynamicObject otDy) {
        String structNumber = otDy.getString("structnumber");
        if (HRStringUtils.isEmpty(structNumber)) {
            return;
        }

        // Length and character problems are each reported but do not stop the duplicate check
        // below.
        if (structNumber.length() != 12) {
            addMsg(otDy, String.format(ResManager.loadKDString("结构编码[%s]长度不是12位", "AddBizValidator_2", "hrmp-haos-mservice", new Object[0]), structNumber));
        }

        if (structNumber.contains("!")) {
            addMsg(otDy, String.format(ResManager.loadKDString("结构编码[%s]不能包含！字符", "AddBizValidator_1", "hrmp-haos-mservice", new Object[0]), structNumber));
        }

        if (structNumberVsBoList == null) {
            // Only non-empty structure numbers from the batch are queried.
            Set<String> structNumberSet = otList.stream().filter(dy -> HRStringUtils.isNotEmpty(dy.getString("structnumber"))).map(dy -> dy.getString("structnumber")).collect(Collectors.toSet());
            DynamicObjectCollection dbOtCol = OTQueryRepository.getInstance().queryColByStructNumber("boid,structnumber", structNumberSet);
            structNumberVsBoList = Stream.concat(dbOtCol.stream(), otList.stream())
                .collect(Collectors.groupingBy(dy -> dy.getString("structnumber"),
                    Collectors.mapping(dy -> dy.getLong("boid"), Collectors.toList())));

        }

        List<Long> boList = structNumberVsBoList.getOrDefault(structNumber, Collections.emptyList());
        // More than one boid under a number is a duplicate: two new rows sharing a number are both
        // flagged, and so is a new row matching a stored one.
        if (boList.size() > 1) {
            addMsg(otDy, String.format(ResManager.loadKDString("结构编码[%s]已存在", "AddBizValidator_0", "hrmp-haos-mservice", new Object[0]), structNumber));
        }
    }
}
