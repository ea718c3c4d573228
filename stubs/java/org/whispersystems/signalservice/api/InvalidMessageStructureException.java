// Replacement of outside code, written for this project from its callers.
package org.whispersystems.signalservice.api;

public class InvalidMessageStructureException extends Exception {

    public InvalidMessageStructureException(String message) {
        super(message);
    }
}
