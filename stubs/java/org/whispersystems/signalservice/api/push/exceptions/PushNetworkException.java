// Replacement of outside code, written for this project from its callers.
package org.whispersystems.signalservice.api.push.exceptions;

import java.io.IOException;

public class PushNetworkException extends IOException {

    public PushNetworkException(String message) {
        super(message);
    }
}
