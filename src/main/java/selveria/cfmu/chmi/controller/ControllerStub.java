package selveria.cfmu.chmi.controller;

import selveria.cfmu.chmi.model.ControllerState;
import selveria.cfmu.chmi.model.MessageLevel;
import selveria.cfmu.chmi.model.PromptChoices;
import selveria.cfmu.chmi.model.PromptOptions;

/**
 * A controller of the client: it owns tasks and hears their status. Implemented by the caller.
 */
public interface ControllerStub extends TaskStatusListenerStub {

    /**
     * @return the state of this controller
     */
    ControllerState getState();

    /**
     * Shows a message to the user and returns the user's answer.
     */
    PromptChoices notifyMessage(MessageLevel level, String title, String primaryText, String secondaryText,
            PromptOptions options);

    /**
     * Shows a progress message.
     */
    void showMessage(String message);

}
