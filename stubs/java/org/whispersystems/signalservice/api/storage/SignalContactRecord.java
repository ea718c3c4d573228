// Replacement of outside code, written for this project from its callers.
package org.whispersystems.signalservice.api.storage;

import org.whispersystems.signalservice.internal.storage.protos.ContactRecord;

/**
 * Only the id and the raw proto are exposed, while the real class has typed getters.
 */
public class SignalContactRecord {

    private final StorageId id;
    private final ContactRecord proto;

    public SignalContactRecord(StorageId id, ContactRecord proto) {
        this.id = id;
        this.proto = proto;
    }

    public StorageId getId() { return id; }
    public ContactRecord toProto() { return proto; }
    public SignalStorageRecord asStorageRecord() { return SignalStorageRecord.forContact(this); }
}
