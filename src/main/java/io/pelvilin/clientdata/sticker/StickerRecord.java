/*
 * Holds one sticker row: its key, its pack, its number in the pack, its emoji and its file path.
 */
package io.pelvilin.clientdata.sticker;

public record StickerRecord(StickerKey key, StickerPackKey packKey, int stickerId, String emoji, String path) {
}
