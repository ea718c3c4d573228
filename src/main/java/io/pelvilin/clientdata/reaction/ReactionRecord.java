/*
 * A reaction row: which message, which recipient reacted, the emoji text, and sent and received
 * times.
 */
package io.pelvilin.clientdata.reaction;

import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;

public record ReactionRecord(ReactionKey key, MessageKey messageKey, RecipientKey recipientKey, String emoji, long dateSent, long dateReceived) {
}
