package selveria.cfmu.chmi.task;

/**
 * A service call failed. The message is meant for the user.
 */
public class ServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceException(final String message) {
        super(message);
    }

}
