/*
 * Wraps a sticker pack's UUID as a Key. The no-argument constructor draws a random one.
 */
package io.pelvilin.clientdata.sticker;

import io.pelvilin.clientdata.util.Key;
import java.util.UUID;

public record StickerPackKey(UUID uuid) implements Key {
    public StickerPackKey() { this(UUID.randomUUID()); }
    @Override public String toString() { return uuid.toString(); }
}
