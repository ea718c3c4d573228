/*
 * Receipt row id: a UUID, random from the no-arg constructor, printed as bare UUID text.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.util.Key;
import java.util.UUID;

public record ReceiptKey(UUID uuid) implements Key {
    public ReceiptKey() { this(UUID.randomUUID()); }
    @Override public String toString() { return uuid.toString(); }
}
