/*
 * One channel row with its recipient already loaded.
 */
package io.pelvilin.clientdata.channel;

import io.pelvilin.clientdata.recipient.RecipientRecord;

public record ChannelRecord(ChannelKey key, RecipientRecord recipient, long lastRead, int unreadCount, boolean archived) {
}
