// Stand-in of the host platform: the outcome of an operation.
package kd.bos.entity.operate.result;

public class OperationResult {
    private final boolean success;
    private final String message;

    public OperationResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public ValidateResultCollection getValidateResult() {
        return new ValidateResultCollection(success ? null : message);
    }
}
