package selveria.cfmu.chmi.model;

/**
 * The context a task is used in. Its contextual string is the usage context sent with CUA calls.
 */
public final class UsageContext {

    private final String name;

    /**
     * @param name the usage context sent with CUA calls
     */
    public UsageContext(final String name) {
        this.name = name;
    }

    /**
     * @return the usage context sent with CUA calls
     */
    public String toContextualString() {
        return name;
    }

}
