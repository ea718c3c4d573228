/*
 * Stores one channel row per conversation, pointing at a recipient and holding last-read time,
 * unread count and archived flag. Reads resolve that recipient through RecipientData on the same
 * Db, so each record carries a full RecipientRecord rather than a bare key.
 */
package io.pelvilin.clientdata.channel;

import io.pelvilin.clientdata.recipient.RecipientData;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.util.Db;
import java.util.List;

public class ChannelData {

    private final Db db;
    private final Db.Row<ChannelRecord> row;

    public ChannelData(Db db) {
        this.db = db;
        RecipientData recipients = new RecipientData(db);
        // Costs one extra recipient query for each channel row read.
        row = rs -> new ChannelRecord(Db.key(rs, 1, ChannelKey::new), recipients.findByKey(Db.key(rs, 2, RecipientKey::new)), rs.getLong(3),
                rs.getInt(4), rs.getBoolean(5));
    }

    public ChannelKey create(RecipientKey recipientKey) {
        ChannelKey key = new ChannelKey();
        // A new channel starts with last_read, unread_count and archived all 0.
        db.update("INSERT INTO channel VALUES (?, ?, 0, 0, 0)", key, recipientKey);
        return key;
    }

    public ChannelKey findByRecipientKey(RecipientKey recipientKey) {
        return db.one("SELECT id FROM channel WHERE recipient_key = ?", rs -> Db.key(rs, 1, ChannelKey::new), recipientKey);
    }

    public ChannelRecord findByKey(ChannelKey key) { return db.one("SELECT * FROM channel WHERE id = ?", row, key); }
    public List<ChannelRecord> findAll() { return db.list("SELECT * FROM channel", row); }
    public void updateLastRead(ChannelKey key, long lastRead) { db.update("UPDATE channel SET last_read = ? WHERE id = ?", lastRead, key); }
    public void setUnreadCount(ChannelKey key, int count) { db.update("UPDATE channel SET unread_count = ? WHERE id = ?", count, key); }

    /**
     * The LEFT JOINs let a channel match a person's names, number or username, or a group title;
     * concat_ws skips NULL parts, and '%' on both sides makes "ann" match "Joanna", while '%' or
     * '_' typed in the query also act as wildcards. Offset 20 with limit 10 returns rows 21 to 30.
     */
    public List<ChannelRecord> search(String query, int offset, int limit) {
        return db.list("SELECT c.* FROM channel c LEFT JOIN user u ON u.recipient_key = c.recipient_key LEFT JOIN grp g ON g.recipient_key = "
                + "c.recipient_key WHERE concat_ws(' ', u.given_name, u.family_name, u.nick_given, u.nick_family, u.e164, u.username, g.title) "
                + "LIKE ? LIMIT ? OFFSET ?", row, "%" + query + "%", limit, offset);
    }
}
