/*
 * Stores messages, their edits and remote deletions in the message table and reads them back as
 * MessageDbRecord values. List, sender-and-date, unread and search queries skip edit rows, so they
 * see only each message's current text. insertMessage serves both new messages and edits; delete
 * and deleteExpired also clear the message's quote, reaction, attachment and receipt rows.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.search.SearchMessageRecord;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.clientdata.util.Codec;
import io.pelvilin.clientdata.util.Db;
import java.util.List;

/**
 * An edit is its own row with original_key set, only findByKey and getHistory return such rows; the original takes its body.
 * The first edit also keeps the original's first text in such a row.
 */
public class MessageData {

    /**
     * Reads fifteen columns by position; receipt_type is parsed by enum name, and column 14 is the
     * original key, NULL on an ordinary message.
     */
    private static final Db.Row<MessageDbRecord> ROW = rs -> new MessageDbRecord(Db.key(rs, 1, MessageKey::new), Db.key(rs, 2, UserKey::new),
            Db.key(rs, 3, RecipientKey::new), rs.getString(4), Codec.ranges(rs.getString(5)), Codec.info(rs.getString(6)), rs.getLong(7),
            rs.getLong(8), rs.getInt(9), rs.getLong(10), ReceiptType.valueOf(rs.getString(11)), rs.getLong(12), rs.getBoolean(13),
            Db.key(rs, 14, MessageKey::new), rs.getBoolean(15));
    /**
     * Ends in AND so each caller appends its own conditions.
     */
    private static final String SELECT = "SELECT * FROM message WHERE original_key IS NULL AND ";
    private final Db db;

    public MessageData(Db db) { this.db = db; }

    public MessageKey insertMessage(InsertMessageRequest r) {
        MessageKey key = new MessageKey();
        String ranges = Codec.ranges(r.getBodyRanges());
        long received = r.getReceivedTimestamp() == 0 ? System.currentTimeMillis() : r.getReceivedTimestamp();
        // New rows start as 'SENT' with receipt time 0, not remote-deleted and not edited.
        db.update("INSERT INTO message VALUES (?, ?, ?, COALESCE(?, ''), ?, ?, ?, ?, ?, ?, 'SENT', 0, 0, ?, 0)", key, r.getSenderKey(),
                r.getReceiverKey(), r.getContent(), ranges, Codec.info(r.getInfoMessage()), r.getTimestamp(), received, r.getExpiration(),
                r.getExpireTimestamp(), r.getOriginalKey());
        if (r.getOriginalKey() != null) {
            // Runs only on the first edit, since edited = 0 no longer matches afterwards; it
            // copies the original, first text included, into a new row pointing back at it.
            // Example: M "hi" sent at 100, edited to "hello" at 200, leaves M reading "hello" plus
            // edit rows "hi" at 100 and "hello" at 200.
            db.update("INSERT INTO message SELECT ?, sender_key, receiver_key, body, body_ranges, info, date_sent, date_received, expires_in, "
                    + "expire_started, receipt_type, receipt_timestamp, remote_deleted, id, 0 FROM message WHERE id = ? AND edited = 0",
                    new MessageKey(), r.getOriginalKey());
            // Must follow the copy: reversed, the copy would hold the new text and edited = 1
            // would block it. Later edits only add their own row and overwrite this body; an
            // unknown originalKey makes both statements no-ops.
            db.update("UPDATE message SET body = COALESCE(?, ''), body_ranges = ?, edited = 1 WHERE id = ?", r.getContent(), ranges, r.getOriginalKey());
        }
        return key;
    }

    public MessageDbRecord findByKey(MessageKey key) { return db.one("SELECT * FROM message WHERE id = ?", ROW, key); }

    /**
     * Yields the kept first text and every edit, oldest first.
     */
    public List<MessageDbRecord> getHistory(MessageKey key) { return db.list("SELECT * FROM message WHERE original_key = ? ORDER BY date_sent", ROW, key); }

    public MessageDbRecord getByFromRecipientKeyAndDateSent(RecipientKey senderRecipientKey, long dateSent) {
        // sender_key holds user keys, so the subquery turns the sender's recipient key into those
        // user ids.
        return db.one(SELECT + "sender_key IN (SELECT id FROM user WHERE recipient_key = ?) AND date_sent = ?", ROW, senderRecipientKey, dateSent);
    }

    public void updateReceiptStatus(MessageKey key, ReceiptType type, long timestamp) {
        db.update("UPDATE message SET receipt_type = ?, receipt_timestamp = ? WHERE id = ?", type, timestamp, key);
    }

    public void remoteDelete(MessageKey key) { db.update("UPDATE message SET remote_deleted = 1, body = '' WHERE id = ?", key); }

    public List<MessageDbRecord> getByToRecipientKey(RecipientKey receiverKey) {
        return db.list(SELECT + "receiver_key = ? ORDER BY date_sent", ROW, receiverKey);
    }

    public List<MessageDbRecord> getByToRecipientKey(RecipientKey receiverKey, long beforeDateSent, int limit) {
        // The inner query takes the newest limit rows before beforeDateSent, the outer puts them
        // oldest first: dates 1 to 10, before 8, limit 3 give 5, 6, 7.
        return db.list("SELECT * FROM (" + SELECT + "receiver_key = ? AND date_sent < ? ORDER BY date_sent DESC LIMIT ?) ORDER BY date_sent", ROW,
                receiverKey, beforeDateSent, limit);
    }

    public void delete(MessageKey key) {
        for (String table : List.of("quote", "reaction", "attachment", "receipt")) {
            db.update("DELETE FROM " + table + " WHERE message_key = ?", key);
        }
        // ?1 is bound once and used twice, removing the message together with its edit rows.
        db.update("DELETE FROM message WHERE id = ?1 OR original_key = ?1", key);
    }

    public List<MessageKey> deleteExpired(long nowMs) {
        // expires_in counts seconds against millisecond times: started at 1000 with 30 expires at
        // 31000; a 0 in either column means no running timer, so the row is never picked.
        List<MessageKey> keys = db.list("SELECT id FROM message WHERE expire_started > 0 AND expires_in > 0 AND expire_started + expires_in * 1000 <= ?",
                rs -> Db.key(rs, 1, MessageKey::new), nowMs);
        keys.forEach(this::delete);
        return keys;
    }

    public int countUnread(RecipientKey receiverKey, long afterDateSent, UserKey self) {
        // IS NOT treats NULL as a value, so messages with no sender count while self is non-null;
        // the user's own messages never do.
        return db.one("SELECT COUNT(*) FROM message WHERE original_key IS NULL AND receiver_key = ? AND date_sent > ? AND sender_key IS NOT ?",
                rs -> rs.getInt(1), receiverKey, afterDateSent, self);
    }

    public void setExpireStarted(MessageKey key, long expireStarted) { db.update("UPDATE message SET expire_started = ? WHERE id = ?", expireStarted, key); }

    public List<SearchMessageRecord> search(String term, RecipientKey receiverOrNull) {
        // A null ?2 searches every conversation; remote-deleted messages are excluded, and the
        // mapper reads id, receiver, sender, body and date_sent.
        return db.list(SELECT + "body LIKE ?1 AND remote_deleted = 0 AND (?2 IS NULL OR receiver_key = ?2) ORDER BY date_sent",
                rs -> new SearchMessageRecord(Db.key(rs, 1, MessageKey::new), Db.key(rs, 3, RecipientKey::new), Db.key(rs, 2, UserKey::new),
                        rs.getString(4), rs.getLong(7)), "%" + term + "%", receiverOrNull);
    }
}
