// Replacement of outside code, written for this project from its callers.
package org.whispersystems.signalservice.api.storage;

import com.google.protobuf.ByteString;

import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.whispersystems.signalservice.internal.storage.protos.GroupV2Record;

public class SignalGroupV2Record {

    private final StorageId id;
    private final GroupV2Record proto;

    public SignalGroupV2Record(StorageId id, GroupV2Record proto) {
        this.id = id;
        this.proto = proto;
    }

    public StorageId getId() { return id; }
    public byte[] getMasterKeyBytes() { return proto.getMasterKey().toByteArray(); }
    public GroupV2Record toProto() { return proto; }
    public SignalStorageRecord asStorageRecord() { return SignalStorageRecord.forGroupV2(this); }

    public static class Builder {

        private final SignalGroupV2Record record;

        /**
         * Only the master key is set, while the real builder also takes unknown fields and sets
         * blocked, archived and other flags.
         */
        public Builder(byte[] rawId, GroupMasterKey masterKey) {
            record = new SignalGroupV2Record(StorageId.forGroupV2(rawId),
                    GroupV2Record.newBuilder().setMasterKey(ByteString.copyFrom(masterKey.serialize())).build());
        }

        public SignalGroupV2Record build() { return record; }
    }
}
