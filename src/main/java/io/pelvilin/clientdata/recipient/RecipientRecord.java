/*
 * Holds one recipient row: its key, group and blocked flags, expire setting and mute-until value.
 */
package io.pelvilin.clientdata.recipient;

public record RecipientRecord(RecipientKey key, boolean isGroup, boolean blocked, int expireMessages, long muteUntil) {
}
