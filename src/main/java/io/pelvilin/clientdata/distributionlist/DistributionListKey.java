/*
 * Distribution list row id: a UUID, random from the no-arg constructor, printed as bare UUID text.
 */
package io.pelvilin.clientdata.distributionlist;

import io.pelvilin.clientdata.util.Key;
import java.util.UUID;

public record DistributionListKey(UUID uuid) implements Key {
    public DistributionListKey() { this(UUID.randomUUID()); }
    @Override public String toString() { return uuid.toString(); }
}
