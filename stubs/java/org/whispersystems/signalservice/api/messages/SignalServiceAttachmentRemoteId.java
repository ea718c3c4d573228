// Replacement of outside code, written for this project from its callers.
package org.whispersystems.signalservice.api.messages;

public class SignalServiceAttachmentRemoteId {

    private final String v3;

    public SignalServiceAttachmentRemoteId(String v3) {
        this.v3 = v3;
    }

    public String getV3() {
        return v3;
    }
}
