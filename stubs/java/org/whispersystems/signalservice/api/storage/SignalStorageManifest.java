// Replacement of outside code, written for this project from its callers.
package org.whispersystems.signalservice.api.storage;

import java.util.ArrayList;
import java.util.List;

/**
 * Only getters are offered, while the real manifest also groups its ids by type and serializes
 * itself.
 */
public class SignalStorageManifest {

    private final long version;
    private final int sourceDevice;
    private final List<StorageId> storageIds;

    public SignalStorageManifest(long version, int sourceDevice, List<StorageId> storageIds) {
        this.version = version;
        this.sourceDevice = sourceDevice;
        this.storageIds = new ArrayList<>(storageIds);
    }

    public long getVersion() { return version; }
    public int getSourceDevice() { return sourceDevice; }
    public List<StorageId> getStorageIds() { return storageIds; }
}
