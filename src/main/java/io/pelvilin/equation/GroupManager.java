/*
 * Turns encrypted group blobs from the service into protobuf messages. Each call derives the group
 * secret params from the master key, decrypts with a zkgroup cipher and parses the plaintext. A
 * failed decryption surfaces as VerificationFailedException, and plaintext that does not parse as
 * InvalidProtocolBufferException.
 */
package io.pelvilin.equation;

import com.google.protobuf.InvalidProtocolBufferException;

import org.signal.libsignal.zkgroup.VerificationFailedException;
import org.signal.libsignal.zkgroup.groups.ClientZkGroupCipher;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;
import org.signal.storageservice.protos.groups.local.DecryptedGroup;
import org.signal.storageservice.protos.groups.local.DecryptedGroupChange;

/**
 * Decrypts group state and group changes with the group's zkgroup secret params.
 */
public class GroupManager {

    public DecryptedGroupChange decryptChange(GroupMasterKey masterKey, byte[] change)
            throws VerificationFailedException, InvalidProtocolBufferException {
        return DecryptedGroupChange.parseFrom(cipher(masterKey).decryptBlob(change));
    }

    public DecryptedGroup decryptGroup(GroupMasterKey masterKey, byte[] group)
            throws VerificationFailedException, InvalidProtocolBufferException {
        return DecryptedGroup.parseFrom(cipher(masterKey).decryptBlob(group));
    }

    /**
     * Nothing is cached: the params are derived again on every call, so no state is shared between
     * groups or calls.
     */
    private static ClientZkGroupCipher cipher(GroupMasterKey masterKey) {
        return new ClientZkGroupCipher(GroupSecretParams.deriveFromMasterKey(masterKey));
    }
}
