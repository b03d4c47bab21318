/* Stand-in for the shared model, which cannot be had: what a retrieve call brought back. */
package selveria.cfmu.common.iem;

public class RetrieveResult<T> {

    private final T result;

    public RetrieveResult(T result) {
        this.result = result;
    }

    public T getResult() {
        return result;
    }
}
