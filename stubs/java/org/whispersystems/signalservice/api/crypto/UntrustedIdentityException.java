// Replacement of outside code, written for this project from its callers.
package org.whispersystems.signalservice.api.crypto;

public class UntrustedIdentityException extends Exception {

    public UntrustedIdentityException(String message) {
        super(message);
    }
}
