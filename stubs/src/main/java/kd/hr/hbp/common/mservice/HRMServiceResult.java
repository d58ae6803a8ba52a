// Stand-in for the HR base platform's micro-service result: success with data, or a failure message.
package kd.hr.hbp.common.mservice;

import java.io.Serializable;

public class HRMServiceResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;
    private String message;
    private Object data;

    public static HRMServiceResult success() {
        return success(null);
    }

    public static HRMServiceResult success(Object data) {
        HRMServiceResult result = new HRMServiceResult();
        result.success = true;
        result.data = data;
        return result;
    }

    public static HRMServiceResult fail(String message) {
        HRMServiceResult result = new HRMServiceResult();
        result.message = message;
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
