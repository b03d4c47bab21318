package selveria.cfmu.chmi.controller;

/**
 * The main controller of the client. Implemented by the caller.
 */
public interface ChmiControllerStub extends ControllerStub {

}
