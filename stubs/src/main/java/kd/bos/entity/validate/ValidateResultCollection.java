// Stand-in for the platform's validation results of one operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidateResultCollection {

    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public void addValidateError(ValidateResult result) {
        if (!result.getAllErrorInfo().isEmpty()) {
            validateErrors.add(result);
        }
    }

    /** adds one error about one object */
    public void addError(Object pkValue, String message) {
        ValidateResult result = new ValidateResult();
        result.addErrorInfo(new OperateErrorInfo(message, pkValue));
        addValidateError(result);
    }

    public int getErrorCount() {
        int count = 0;
        for (ValidateResult result : validateErrors) {
            count += result.getAllErrorInfo().size();
        }
        return count;
    }
}
