// Stand-in for the kd.bos host: the result of an operation
package kd.bos.entity.operate.result;

public class OperationResult {
    private boolean success;
    private String message;

    public OperationResult() { }
    public OperationResult(boolean success) { this.success = success; }
    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
}
