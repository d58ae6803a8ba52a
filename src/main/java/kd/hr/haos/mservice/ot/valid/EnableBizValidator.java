/*
 * Validates rows for an enable operation. It requires bsed, checks that date against the previous
 * version and against the current date, rejects rows whose stored enable is already "1", and
 * checks the parent's enable state. Each check runs for every row and records failures through
 * addMsg.
 */
package kd.hr.haos.mservice.ot.valid;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 启用业务级校验.
 */
public class EnableBizValidator extends AbstractBizValidator {

    public EnableBizValidator(List<DynamicObject> otList) {
        super(otList);
    }

    @Override
    public void valid() {
        List<String> mustInput = Collections.singletonList("bsed");
        otList.forEach(otDy -> {
            // 必录项validate
            checkMustInput(otDy, mustInput);
            // 生效日期不能早于上一版本的日期
            checkEffDate(otDy);
            // 生效日期不能在未来日期之后
            checkFutureDate(otDy);
            // 组织已启用
            checkEnable(otDy);
            // 上级组织已停用
            checkParentEnable(otDy);
        });
    }

    /**
     * 组织已启用
     */
    private void checkEnable(DynamicObject otDy) {
        DynamicObject curDy = getCurrentOtMap().get(otDy.getLong("boid"));
        String enable = curDy.getString("enable");
        // Only "1" is rejected; a stored "0" or "10" passes this check.
        if ("1".equals(enable)) {
            addMsg(otDy, ResManager.loadKDString("当前组织已启用，无需重复启用", "EnableBizValidator_0", "hrmp-haos-mservice"));
        }
    }

}
