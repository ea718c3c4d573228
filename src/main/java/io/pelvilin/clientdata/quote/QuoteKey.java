/*
 * Quote row id: a UUID, random from the no-arg constructor, printed as bare text.
 */
package io.pelvilin.clientdata.quote;

import io.pelvilin.clientdata.util.Key;
import java.util.UUID;

public record QuoteKey(UUID uuid) implements Key {
    public QuoteKey() { this(UUID.randomUUID()); }
    @Override public String toString() { return uuid.toString(); }
}
