/*
 * A saved draft: channel, body text and save time in epoch milliseconds.
 */
package io.pelvilin.clientdata.draft;

import io.pelvilin.clientdata.channel.ChannelKey;

public record DraftRecord(ChannelKey channelKey, String body, long timestamp) {
}
