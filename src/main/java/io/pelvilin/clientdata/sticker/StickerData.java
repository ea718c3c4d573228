/*
 * Stores sticker packs and stickers through Db and reads them back grouped by pack. Each add runs
 * INSERT OR IGNORE with a fresh key and then selects the id again by its natural columns. When a
 * conflict makes the insert a no-op, the caller gets the key of the row already stored, not the
 * fresh one.
 */
package io.pelvilin.clientdata.sticker;

import io.pelvilin.clientdata.util.Db;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StickerData {

    /**
     * Maps a sticker_pack row by position: id, pack id, pack key, title, author. Queries use
     * SELECT *, so this order must match the table's column order.
     */
    private static final Db.Row<StickerPackRecord> PACK_ROW = rs -> new StickerPackRecord(Db.key(rs, 1, StickerPackKey::new), rs.getBytes(2),
            rs.getBytes(3), rs.getString(4), rs.getString(5));
    /**
     * Maps a sticker row by position: id, pack key, sticker id, emoji, file path.
     */
    private static final Db.Row<StickerRecord> ROW = rs -> new StickerRecord(Db.key(rs, 1, StickerKey::new), Db.key(rs, 2, StickerPackKey::new),
            rs.getInt(3), rs.getString(4), rs.getString(5));
    private final Db db;

    public StickerData(Db db) { this.db = db; }

    public StickerPackKey addPack(byte[] packId, byte[] packKey) {
        // Title and author start as NULL. The generated key is kept only if the insert is not
        // ignored.
        db.update("INSERT OR IGNORE INTO sticker_pack VALUES (?, ?, ?, NULL, NULL)", new StickerPackKey(), packId, packKey);
        // Gives null when no row has this pack_id.
        return db.one("SELECT id FROM sticker_pack WHERE pack_id = ?", rs -> Db.key(rs, 1, StickerPackKey::new), packId);
    }

    public StickerKey addSticker(StickerPackKey packKey, int stickerId, String emoji, String path) {
        db.update("INSERT OR IGNORE INTO sticker VALUES (?, ?, ?, ?, ?)", new StickerKey(), packKey, stickerId, emoji, path);
        // Looks the sticker up by pack and sticker number, so re-adding the same pair returns the
        // stored key.
        return db.one("SELECT id FROM sticker WHERE pack_key = ? AND sticker_id = ?", rs -> Db.key(rs, 1, StickerKey::new), packKey, stickerId);
    }

    public Map<StickerPackRecord, List<StickerRecord>> findAll() {
        // LinkedHashMap keeps packs in the order the pack query returned them.
        Map<StickerPackRecord, List<StickerRecord>> answer = new LinkedHashMap<>();
        for (StickerPackRecord pack : db.list("SELECT * FROM sticker_pack", PACK_ROW)) {
            // Each pack runs its own sticker query, ordered by sticker_id, so N packs cost N+1
            // queries.
            answer.put(pack, db.list("SELECT * FROM sticker WHERE pack_key = ? ORDER BY sticker_id", ROW, pack.key()));
        }
        return answer;
    }
}
