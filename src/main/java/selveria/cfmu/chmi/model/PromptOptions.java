package selveria.cfmu.chmi.model;

/**
 * The answers offered with a notified message.
 */
public enum PromptOptions {
    OK
}
