/*
 * Mutable validation result, generic over the message key type, such as row index or boid.
 */
package kd.hr.haos.common.model.prj;

import java.util.List;
import java.util.Map;

/**
 * 校验结果：失败时按键（行号或boid）给出提示
 */
public class CheckResult<T> {

    private boolean success;

    /**
     * Null until set; success defaults to false, so callers must set it after a passing check.
     */
    private Map<T, List<String>> keyVsMsg;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Map<T, List<String>> getKeyVsMsg() {
        return keyVsMsg;
    }

    public void setKeyVsMsg(Map<T, List<String>> keyVsMsg) {
        this.keyVsMsg = keyVsMsg;
    }
}
