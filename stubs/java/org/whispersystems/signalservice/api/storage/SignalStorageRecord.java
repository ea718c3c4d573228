// Replacement of outside code, written for this project from its callers.
package org.whispersystems.signalservice.api.storage;

import java.util.Optional;

import org.whispersystems.signalservice.internal.storage.protos.StorageRecord;

public class SignalStorageRecord {

    private final StorageId id;
    private final StorageRecord p;

    public SignalStorageRecord(StorageId id, StorageRecord proto) {
        this.id = id;
        this.p = proto;
    }

    /**
     * Only account, contact and group v2 records are built or read here, while the real class also
     * handles group v1 records, story distribution lists and more.
     */
    public static SignalStorageRecord forAccount(SignalAccountRecord r) {
        return new SignalStorageRecord(r.getId(), StorageRecord.newBuilder().setAccount(r.toProto()).build());
    }

    public static SignalStorageRecord forContact(SignalContactRecord r) {
        return new SignalStorageRecord(r.getId(), StorageRecord.newBuilder().setContact(r.toProto()).build());
    }

    public static SignalStorageRecord forGroupV2(SignalGroupV2Record r) {
        return new SignalStorageRecord(r.getId(), StorageRecord.newBuilder().setGroupV2(r.toProto()).build());
    }

    public StorageId getId() { return id; }
    public StorageRecord toProto() { return p; }

    public Optional<SignalAccountRecord> getAccount() {
        return Optional.of(p).filter(StorageRecord::hasAccount).map(r -> new SignalAccountRecord(id, r.getAccount()));
    }

    public Optional<SignalContactRecord> getContact() {
        return Optional.of(p).filter(StorageRecord::hasContact).map(r -> new SignalContactRecord(id, r.getContact()));
    }

    public Optional<SignalGroupV2Record> getGroupV2() {
        return Optional.of(p).filter(StorageRecord::hasGroupV2).map(r -> new SignalGroupV2Record(id, r.getGroupV2()));
    }
}
