/*
 * Attachment row id: a UUID, random from the no-arg constructor, printed as bare UUID text.
 */
package io.pelvilin.clientdata.attachment;

import io.pelvilin.clientdata.util.Key;
import java.util.UUID;

public record AttachmentKey(UUID uuid) implements Key {
    public AttachmentKey() { this(UUID.randomUUID()); }
    @Override public String toString() { return uuid.toString(); }
}
