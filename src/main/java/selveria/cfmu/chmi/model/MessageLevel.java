package selveria.cfmu.chmi.model;

/**
 * The level of a message notified to a controller.
 */
public enum MessageLevel {
    ERROR,
    WARNING,
    INFO
}
