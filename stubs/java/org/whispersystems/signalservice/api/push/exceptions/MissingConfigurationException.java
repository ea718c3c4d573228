// Replacement of outside code, written for this project from its callers.
package org.whispersystems.signalservice.api.push.exceptions;

public class MissingConfigurationException extends Exception {

    public MissingConfigurationException(String message) {
        super(message);
    }
}
