/*
 * Records per-user receipts for a message and lists them by message.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.clientdata.util.Db;
import java.util.List;

public class ReceiptData {

    /**
     * Type and protocol are parsed by enum name, so stored text must match a constant exactly or
     * valueOf throws.
     */
    private static final Db.Row<ReceiptDbRecord> ROW = rs -> new ReceiptDbRecord(Db.key(rs, 1, ReceiptKey::new),
            Db.key(rs, 2, UserKey::new), Db.key(rs, 3, MessageKey::new), ReceiptType.valueOf(rs.getString(4)), rs.getLong(5),
            ReceiptProtocol.valueOf(rs.getString(6)));
    private final Db db;

    public ReceiptData(Db db) { this.db = db; }

    public void addReceipt(ReceiptDbRecord r) {
        // The caller supplies the key; each call adds a new row.
        db.update("INSERT INTO receipt VALUES (?, ?, ?, ?, ?, ?)", r.key(), r.userKey(), r.messageKey(), r.type(), r.timestamp(), r.protocol());
    }

    public List<ReceiptDbRecord> findByMessageKey(MessageKey key) { return db.list("SELECT * FROM receipt WHERE message_key = ?", ROW, key); }
}
