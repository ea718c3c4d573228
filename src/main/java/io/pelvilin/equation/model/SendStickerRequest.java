package io.pelvilin.equation.model;

/**
 * A sticker to send: its pack, its id in the pack and its emoji.
 */
public record SendStickerRequest(byte[] packId, byte[] packKey, int stickerId, String emoji) {
}
