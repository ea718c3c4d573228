/*
 * Holds one message search hit: the message key, the receiving recipient, the sending user, the
 * body text and the sent time.
 */
package io.pelvilin.clientdata.search;

import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserKey;

public record SearchMessageRecord(MessageKey messageKey, RecipientKey receiverKey, UserKey senderKey, String body, long dateSent) {
}
