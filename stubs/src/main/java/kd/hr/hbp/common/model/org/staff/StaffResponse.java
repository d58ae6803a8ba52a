// Stand-in for the HR base platform's staff-service response: success with data, or an error message.
package kd.hr.hbp.common.model.org.staff;

import java.io.Serializable;

public class StaffResponse<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;
    private T data;
    private String message;

    public static <T> StaffResponse<T> success(T data) {
        StaffResponse<T> response = new StaffResponse<>();
        response.success = true;
        response.data = data;
        return response;
    }

    public static <T> StaffResponse<T> error(String message) {
        StaffResponse<T> response = new StaffResponse<>();
        response.message = message;
        return response;
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }

    public String getMessage() {
        return message;
    }
}
