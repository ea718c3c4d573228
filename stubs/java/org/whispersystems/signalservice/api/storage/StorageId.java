// Replacement of outside code, written for this project from its callers.
package org.whispersystems.signalservice.api.storage;

import java.util.Arrays;

public final class StorageId {

    private final byte[] raw;
    private final int type;

    private StorageId(byte[] raw, int type) {
        this.raw = raw;
        this.type = type;
    }

    public static StorageId forContact(byte[] raw) { return new StorageId(raw, 1); }
    public static StorageId forGroupV2(byte[] raw) { return new StorageId(raw, 3); }
    public static StorageId forAccount(byte[] raw) { return new StorageId(raw, 4); }
    public static StorageId forType(byte[] raw, int type) { return new StorageId(raw, type); }
    public int getType() { return type; }
    public byte[] getRaw() { return raw; }
    @Override public int hashCode() { return 31 * type + Arrays.hashCode(raw); }

    @Override
    public boolean equals(Object o) {
        return o instanceof StorageId s && s.type == type && Arrays.equals(s.raw, raw);
    }
}
