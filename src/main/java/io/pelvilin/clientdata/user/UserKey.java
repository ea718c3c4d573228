/*
 * Wraps a user's UUID as a Key. The no-argument constructor draws a random one.
 */
package io.pelvilin.clientdata.user;

import io.pelvilin.clientdata.util.Key;
import java.util.UUID;

public record UserKey(UUID uuid) implements Key {
    public UserKey() { this(UUID.randomUUID()); }
    @Override public String toString() { return uuid.toString(); }
}
