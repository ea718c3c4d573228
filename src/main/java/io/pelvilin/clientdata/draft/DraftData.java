/*
 * Saves, reads and clears an unsent draft body per channel, stamped with the time it was saved.
 */
package io.pelvilin.clientdata.draft;

import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.util.Db;
import java.util.Optional;

public class DraftData {

    private static final Db.Row<DraftRecord> ROW = rs -> new DraftRecord(Db.key(rs, 1, ChannelKey::new), rs.getString(2), rs.getLong(3));
    private final Db db;

    public DraftData(Db db) { this.db = db; }

    /**
     * No row gives Optional.empty().
     */
    public Optional<DraftRecord> find(ChannelKey key) { return Optional.ofNullable(db.one("SELECT * FROM draft WHERE channel_key = ?", ROW, key)); }

    public void update(ChannelKey key, UpdateDraftRequest request) {
        // INSERT OR REPLACE drops any row that clashes on a unique key before inserting; the
        // stored time is this device's clock at save time.
        db.update("INSERT OR REPLACE INTO draft VALUES (?, ?, ?)", key, request.body(), System.currentTimeMillis());
    }

    public void clear(ChannelKey key) { db.update("DELETE FROM draft WHERE channel_key = ?", key); }
}
