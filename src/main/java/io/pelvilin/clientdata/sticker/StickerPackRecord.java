/*
 * Holds one sticker pack row. Its byte-array fields compare by reference in the record's equals.
 */
package io.pelvilin.clientdata.sticker;

public record StickerPackRecord(StickerPackKey key, byte[] packId, byte[] packKey, String title, String author) {
}
