/*
 * Turns an OperationResult into an HrApiResponse<String>. A successful result returns "success". A
 * null or failed result returns code 500 with either the error and validate infos as text or the
 * plain "fail" message.
 */
package kd.hr.haos.mservice.util;

import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.hr.hbp.common.api.HrApiResponse;

/**
 * 接口统一返回值处理类
 */
public class ApiResultUtil {

    public static final String CODE_NUMBER = "500";
    public static final String SUCCESS = "success";
    public static final String FAIL = "fail";

    /**
     * 对接入的单据进行处理后的返回
     *
     * @param operationResult 执行结果
     * @return api返回
     */
    public static HrApiResponse<String> handleOperationResult(OperationResult operationResult) {
        if (operationResult != null && operationResult.isSuccess()) {
            return HrApiResponse.success(SUCCESS);
        }
        // Stays "fail" when the result is null or reports no error entries.
        String message = FAIL;
        if (operationResult != null) {
            List<IOperateInfo> errors = operationResult.getAllErrorOrValidateInfo();
            if (errors != null && errors.size() > 0) {
                message = errors.toString();
            }
        }
        return HrApiResponse.fail(CODE_NUMBER, message);
    }
}
