// Replacement of outside code, written for this project from its callers.
package org.whispersystems.signalservice.api.storage;

public final class StorageKey {

    private final byte[] key;

    public StorageKey(byte[] key) {
        this.key = key;
    }

    public byte[] serialize() { return key.clone(); }
}
