/*
 * Wraps a recipient's UUID as a Key. The no-argument constructor draws a random UUID, and toString
 * gives its plain text form.
 */
package io.pelvilin.clientdata.recipient;

import io.pelvilin.clientdata.util.Key;
import java.util.UUID;

public record RecipientKey(UUID uuid) implements Key {
    public RecipientKey() { this(UUID.randomUUID()); }
    @Override public String toString() { return uuid.toString(); }
}
