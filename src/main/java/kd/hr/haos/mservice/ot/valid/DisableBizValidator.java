/*
 * Validates rows for a disable operation: each row must carry bsed, pass the future-date check and
 * the previous-version date check, and have a stored enable state that allows disabling. Failures
 * are recorded per row through addMsg, and every check runs even after an earlier one fails.
 */
package kd.hr.haos.mservice.ot.valid;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 停用业务级校验.
 */
public class DisableBizValidator extends AbstractBizValidator {

    public DisableBizValidator(List<DynamicObject> otList) {
        super(otList);
    }

    @Override
    public void valid() {
        List<String> mustInput = Collections.singletonList("bsed");
        otList.forEach(otDy -> {
            // 必录项validate
            checkMustInput(otDy, mustInput);
            // 生效日期不能在未来日期之后
            checkFutureDate(otDy);
            // 组织已停用或未启用
            checkEnable(otDy);
            // 生效日期不能早于上一版本的日期
            checkEffDate(otDy);
        });
    }

    /**
     * 组织已停用或未启用
     */
    private void checkEnable(DynamicObject otDy) {
        // The state comes from the stored record; "0" and "10" each produce their own message, and
        // any other value passes.
        DynamicObject curDy = getCurrentOtMap().get(otDy.getLong("boid"));
        String enable = curDy.getString("enable");
        if ("0".equals(enable)) {
            addMsg(otDy, ResManager.loadKDString("当前组织已禁用，无需重复禁用", "DisableBizValidator_0", "hrmp-haos-mservice"));
        } else if ("10".equals(enable)) {
            addMsg(otDy, ResManager.loadKDString("当前组织未启用，不能操作禁用", "DisableBizValidator_1", "hrmp-haos-mservice"));
        }
    }
}
