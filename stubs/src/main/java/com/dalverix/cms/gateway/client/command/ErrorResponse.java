// Stand-in for the Dalverix vendor SDK/service, written from the project's calls (no network).
package com.dalverix.cms.gateway.client.command;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the gateway that a command could not be answered.
 */
public class ErrorResponse {

    private final BaseCommand command;
    private final List<String> errorMessages = new ArrayList<String>();

    public ErrorResponse(BaseCommand command) {
        this.command = command;
    }

    public void addErrorMessage(String message) {
        errorMessages.add(message);
    }

    /** Read by the gateway stand-in. */
    public BaseCommand getCommand() {
        return command;
    }

    /** Read by the gateway stand-in. */
    public List<String> getErrorMessages() {
        return errorMessages;
    }
}
