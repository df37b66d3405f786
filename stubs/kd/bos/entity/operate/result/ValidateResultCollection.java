// Stand-in of the host platform: the validations of an operation; a failed one holds its message.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidateResult;

public class ValidateResultCollection {
    private final List<ValidateResult> errors = new ArrayList<>();

    public ValidateResultCollection(String message) {
        if (message != null) {
            ValidateResult result = new ValidateResult();
            result.getAllErrorInfo().add(new OperateErrorInfo(message));
            errors.add(result);
        }
    }

    public List<ValidateResult> getValidateErrors() {
        return errors;
    }
}
