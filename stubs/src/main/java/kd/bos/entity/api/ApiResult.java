// Stand-in for the platform's open-API result: success flag, error code, message and data.
package kd.bos.entity.api;

import java.util.LinkedHashMap;
import java.util.Map;

public class ApiResult {

    private boolean success;
    private String errorCode;
    private String message;
    private Object data;

    public static ApiResult success(Object data) {
        ApiResult result = new ApiResult();
        result.success = true;
        result.data = data;
        return result;
    }

    public static ApiResult fail(String message, String errorCode) {
        ApiResult result = new ApiResult();
        result.message = message;
        result.errorCode = errorCode;
        return result;
    }

    /** an unexpected error: code 500 and the exception's message */
    public static ApiResult ex(Exception ex, boolean withMessage) {
        return fail(withMessage ? String.valueOf(ex.getMessage() == null ? ex : ex.getMessage()) : null, "500");
    }

    public void setData(Object data) {
        this.data = data;
    }

    public static Map<String, Object> toMap(ApiResult result) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("success", result.success);
        map.put("errorCode", result.errorCode);
        map.put("message", result.message);
        map.put("data", result.data);
        return map;
    }
}
