package selveria.cfmu.chmi.model;

/**
 * The outcome of a procedure such as printing.
 */
public enum ProcedureStatus {
    SUCCESS,
    CANCELLED,
    FAILURE
}
