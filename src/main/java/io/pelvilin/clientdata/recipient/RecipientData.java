/*
 * Creates recipient rows, shared by people and groups through an is-group flag, and reads or
 * changes their settings. Each setter updates one column by key, and an unknown key changes
 * nothing.
 */
package io.pelvilin.clientdata.recipient;

import io.pelvilin.clientdata.util.Db;

public class RecipientData {

    private static final Db.Row<RecipientRecord> ROW = rs -> new RecipientRecord(Db.key(rs, 1, RecipientKey::new), rs.getBoolean(2),
            rs.getBoolean(3), rs.getInt(4), rs.getLong(5));
    private final Db db;

    public RecipientData(Db db) { this.db = db; }

    public RecipientKey create(boolean isGroup) {
        RecipientKey key = new RecipientKey();
        // The remaining three columns start at 0.
        db.update("INSERT INTO recipient VALUES (?, ?, 0, 0, 0)", key, isGroup);
        return key;
    }

    public RecipientRecord findByKey(RecipientKey key) { return db.one("SELECT * FROM recipient WHERE id = ?", ROW, key); }
    /**
     * GroupData.modifyExpirationTime writes this same column for group recipients.
     */
    public void setExpireMessages(RecipientKey key, int seconds) { db.update("UPDATE recipient SET expire_messages = ? WHERE id = ?", seconds, key); }
    public void setBlocked(RecipientKey key, boolean blocked) { db.update("UPDATE recipient SET blocked = ? WHERE id = ?", blocked, key); }
    public void setMuteUntil(RecipientKey key, long muteUntil) { db.update("UPDATE recipient SET mute_until = ? WHERE id = ?", muteUntil, key); }
}
