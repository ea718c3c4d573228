/*
 * Stores the one quote a message carries: the quoted message, quoted text, its mentions and a
 * type.
 */
package io.pelvilin.clientdata.quote;

import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.util.Codec;
import io.pelvilin.clientdata.util.Db;

public class QuoteData {

    /**
     * Mentions pass through Codec like message body ranges; type is parsed by enum name.
     */
    private static final Db.Row<QuoteRecord> ROW = rs -> new QuoteRecord(Db.key(rs, 1, QuoteKey::new), Db.key(rs, 2, MessageKey::new),
            Db.key(rs, 3, MessageKey::new), rs.getString(4), Codec.ranges(rs.getString(5)), QuoteRecord.Type.valueOf(rs.getString(6)));
    private final Db db;

    public QuoteData(Db db) { this.db = db; }

    public void addQuote(QuoteRecord q) {
        db.update("INSERT INTO quote VALUES (?, ?, ?, ?, ?, ?)", q.key(), q.messageKey(), q.quotedMessageKey(), q.body(),
                Codec.ranges(q.mentions()), q.type());
    }

    /**
     * Returns null when the message has no quote.
     */
    public QuoteRecord findQuoteByMessageKey(MessageKey key) { return db.one("SELECT * FROM quote WHERE message_key = ?", ROW, key); }
}
