// Replacement of outside code, written for this project from its callers.
package org.whispersystems.signalservice.api.kbs;

import java.security.SecureRandom;

import org.whispersystems.signalservice.api.backup.BackupKey;
import org.whispersystems.signalservice.api.storage.StorageKey;

public final class MasterKey {

    private final byte[] key;

    public MasterKey(byte[] key) {
        this.key = key;
    }

    public static MasterKey createNew(SecureRandom random) {
        byte[] key = new byte[32];
        random.nextBytes(key);
        return new MasterKey(key);
    }

    public byte[] serialize() {
        return key.clone();
    }

    /**
     * Both keys are derived with HKDF under this project's own labels, so they differ from the
     * keys the real library derives from the same bytes.
     */
    public BackupKey deriveBackupKey() {
        return new BackupKey(BackupKey.hkdf(key, "Equation backup key", new byte[0], 32));
    }

    public StorageKey deriveStorageServiceKey() {
        return new StorageKey(BackupKey.hkdf(key, "Equation storage service key", new byte[0], 32));
    }
}
