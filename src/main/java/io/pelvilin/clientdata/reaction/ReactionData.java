/*
 * Keeps one emoji reaction per author on each message, as long as reactions go in through
 * addReaction, and lists a message's reactions.
 */
package io.pelvilin.clientdata.reaction;

import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.util.Db;
import java.util.List;

public class ReactionData {

    private static final Db.Row<ReactionRecord> ROW = rs -> new ReactionRecord(Db.key(rs, 1, ReactionKey::new),
            Db.key(rs, 2, MessageKey::new), Db.key(rs, 3, RecipientKey::new), rs.getString(4), rs.getLong(5), rs.getLong(6));
    private final Db db;

    public ReactionData(Db db) { this.db = db; }

    /** Replaces the author's earlier reaction on the message. */
    public void addReaction(ReactionRecord r) {
        // Must precede the insert, or the new row would be deleted too. An author reacting with
        // one emoji and then another ends with only the second.
        removeReaction(r.messageKey(), r.recipientKey());
        db.update("INSERT INTO reaction VALUES (?, ?, ?, ?, ?, ?)", r.key(), r.messageKey(), r.recipientKey(), r.emoji(), r.dateSent(),
                r.dateReceived());
    }

    public void removeReaction(MessageKey messageKey, RecipientKey author) {
        // Also used alone to take a reaction back; with no matching row nothing changes.
        db.update("DELETE FROM reaction WHERE message_key = ? AND recipient_key = ?", messageKey, author);
    }

    public List<ReactionRecord> findByMessageKey(MessageKey key) { return db.list("SELECT * FROM reaction WHERE message_key = ?", ROW, key); }
}
