/*
 * Channel row id: a UUID, random from the no-arg constructor, printed as bare UUID text.
 */
package io.pelvilin.clientdata.channel;

import io.pelvilin.clientdata.util.Key;
import java.util.UUID;

public record ChannelKey(UUID uuid) implements Key {
    public ChannelKey() { this(UUID.randomUUID()); }
    @Override public String toString() { return uuid.toString(); }
}
