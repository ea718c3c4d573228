/*
 * Group row id: a UUID, random from the no-arg constructor, printed as bare text.
 */
package io.pelvilin.clientdata.group;

import io.pelvilin.clientdata.util.Key;
import java.util.UUID;

public record GroupKey(UUID uuid) implements Key {
    public GroupKey() { this(UUID.randomUUID()); }
    @Override public String toString() { return uuid.toString(); }
}
