// Replacement of outside code, written for this project from its callers.
package org.whispersystems.signalservice.api;

import java.io.IOException;

import org.whispersystems.signalservice.api.messages.multidevice.SignalServiceSyncMessage;
import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.internal.push.PushServiceSocket;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.*;

public class SignalServiceMessageSender {

    private final PushServiceSocket socket;
    private final ServiceId.ACI self;
    private final int deviceId;

    public SignalServiceMessageSender(PushServiceSocket socket, ServiceId.ACI self, int deviceId) {
        this.socket = socket;
        this.self = self;
        this.deviceId = deviceId;
    }

    public PushServiceSocket getSocket() {
        return socket;
    }

    public void sendContent(ServiceId to, long timestamp, Content content) throws IOException {
        // The content is sent unencrypted in a PLAINTEXT_CONTENT envelope, whereas the library's
        // sender encrypts messages for each recipient.
        socket.sendEnvelope(to, Envelope.newBuilder().setType(Envelope.Type.PLAINTEXT_CONTENT)
                .setSourceServiceId(self.toString()).setSourceDevice(deviceId).setDestinationServiceId(to.toString())
                .setTimestamp(timestamp).setServerTimestamp(System.currentTimeMillis()).setContent(content.toByteString()).build());
    }

    public void sendSyncMessage(SignalServiceSyncMessage message) throws IOException {
        sendContent(self, System.currentTimeMillis(), Content.newBuilder().setSyncMessage(message.toProto()).build());
    }
}
