package selveria.cfmu.chmi.model;

/**
 * The answer given to a notified message.
 */
public enum PromptChoices {
    OK
}
