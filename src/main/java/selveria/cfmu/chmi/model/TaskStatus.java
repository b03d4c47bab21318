package selveria.cfmu.chmi.model;

/**
 * The life cycle of a task: IDLE until started, RUNNING, then one of the final statuses.
 */
public enum TaskStatus {
    IDLE,
    RUNNING,
    FINISHED_SUCCESS,
    FINISHED_ERROR,
    FINISHED_WARNINGS,
    CANCELLED
}
