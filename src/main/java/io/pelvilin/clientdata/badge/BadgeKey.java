/*
 * Badge row id: a UUID, random from the no-arg constructor, printed as bare text.
 */
package io.pelvilin.clientdata.badge;

import io.pelvilin.clientdata.util.Key;
import java.util.UUID;

public record BadgeKey(UUID uuid) implements Key {
    public BadgeKey() { this(UUID.randomUUID()); }
    @Override public String toString() { return uuid.toString(); }
}
