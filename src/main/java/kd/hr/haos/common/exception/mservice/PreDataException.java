/*
 * Unchecked exception carrying only a message, raised when preset data is absent.
 */
package kd.hr.haos.common.exception.mservice;

/**
 * 预置数据缺失
 */
public class PreDataException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PreDataException(String message) {
        super(message);
    }
}
