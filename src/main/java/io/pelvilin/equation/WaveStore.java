/*
 * Stores protocol sessions and other users' identity keys in two SQLite tables, using the Db taken
 * from the storage bean. Sessions are keyed by the whole address string, which includes the device
 * id. Identity keys are keyed by the address name alone, so every device under one name shares one
 * identity row. If stored bytes no longer parse, the library's parse exception is thrown as an
 * IllegalStateException.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.util.Db;

import org.signal.libsignal.protocol.IdentityKey;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.InvalidMessageException;
import org.signal.libsignal.protocol.SignalProtocolAddress;
import org.signal.libsignal.protocol.state.SessionRecord;

/**
 * The protocol sessions and the identity keys of other users, kept in SQLite.
 */
public class WaveStore {

    private final Db db;

    public WaveStore(SqliteStorageBean storageBean) {
        this.db = storageBean.db();
    }

    /** True for a session that can still send, as libsignal's session stores answer. */
    public boolean containsSession(SignalProtocolAddress address) {
        // When no row exists, loadSession gives an empty record, so this check runs on that record
        // instead of failing.
        return loadSession(address).hasSenderChain();
    }

    public SessionRecord loadSession(SignalProtocolAddress address) {
        // A missing row comes back as null bytes and becomes a fresh SessionRecord, so callers
        // never get null from this method.
        byte[] bytes = db.one("SELECT record FROM session WHERE address = ?", rs -> rs.getBytes(1), address.toString());
        try {
            return bytes == null ? new SessionRecord() : new SessionRecord(bytes);
        } catch (InvalidMessageException e) {
            throw new IllegalStateException(e);
        }
    }

    public void storeSession(SignalProtocolAddress address, SessionRecord record) {
        // INSERT OR REPLACE keeps one row per address string, so each store overwrites the
        // previous session for that device.
        db.update("INSERT OR REPLACE INTO session (address, record) VALUES (?, ?)", address.toString(), record.serialize());
    }

    /** Returns true when a different key was stored before. */
    public boolean saveIdentity(SignalProtocolAddress address, IdentityKey identityKey) {
        IdentityKey old = getIdentity(address);
        // The old key is read before the replace, because afterwards only the new key is left. A
        // first save for a name has no old key and returns false, and saving the same key again
        // also returns false.
        db.update("INSERT OR REPLACE INTO identity (address, identity_key) VALUES (?, ?)", address.getName(), identityKey.serialize());
        return old != null && !old.equals(identityKey);
    }

    public IdentityKey getIdentity(SignalProtocolAddress address) {
        byte[] bytes = db.one("SELECT identity_key FROM identity WHERE address = ?", rs -> rs.getBytes(1), address.getName());
        try {
            return bytes == null ? null : new IdentityKey(bytes);
        } catch (InvalidKeyException e) {
            throw new IllegalStateException(e);
        }
    }
}
