package selveria.cfmu.chmi.controller;

import selveria.cfmu.chmi.model.ProcedureStatus;

/**
 * A controller of the user interface. Implemented by the caller.
 */
public interface UIControllerStub extends ControllerStub {

    /**
     * @param status the outcome of a print
     */
    void notifyPrintingStatus(ProcedureStatus status);

}
