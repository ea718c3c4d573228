// Replacement of outside code, written for this project from its callers.
package org.whispersystems.signalservice.api.messages.multidevice;

import org.whispersystems.signalservice.internal.push.SignalServiceProtos.SyncMessage;

/**
 * Only fetch-latest requests are built here, while the real class also covers many other kinds of
 * sync message.
 */
public class SignalServiceSyncMessage {

    public enum FetchType { LOCAL_PROFILE, STORAGE_MANIFEST, SUBSCRIPTION_STATUS }

    private final FetchType fetchType;

    private SignalServiceSyncMessage(FetchType fetchType) {
        this.fetchType = fetchType;
    }

    public static SignalServiceSyncMessage forFetchLatest(FetchType type) {
        return new SignalServiceSyncMessage(type);
    }

    public SyncMessage toProto() {
        return SyncMessage.newBuilder().setFetchLatest(SyncMessage.FetchLatest.newBuilder()
                .setType(SyncMessage.FetchLatest.Type.valueOf(fetchType.name()))).build();
    }
}
