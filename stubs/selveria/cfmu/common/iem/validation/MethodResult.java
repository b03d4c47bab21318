/* Stand-in for the shared model, which cannot be had: the status and result of a remote method. */
package selveria.cfmu.common.iem.validation;

public class MethodResult<T> {

    public enum Status {
        OK, INPUT_ERROR, OUTPUT_ERROR
    }

    private final Status status;
    private final T result;

    public MethodResult(Status status, T result) {
        this.status = status;
        this.result = result;
    }

    public Status getStatus() {
        return status;
    }

    public T getResult() {
        return result;
    }
}
