/*
 * Reaction row id: a UUID, random from the no-arg constructor, printed as bare UUID text.
 */
package io.pelvilin.clientdata.reaction;

import io.pelvilin.clientdata.util.Key;
import java.util.UUID;

public record ReactionKey(UUID uuid) implements Key {
    public ReactionKey() { this(UUID.randomUUID()); }
    @Override public String toString() { return uuid.toString(); }
}
