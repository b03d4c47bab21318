package selveria.cfmu.chmi.model;

/**
 * The state of a controller. A controller held by ChmiAccess can be replaced once it is DISPOSED.
 */
public enum ControllerState {
    ACTIVE,
    DISPOSED
}
