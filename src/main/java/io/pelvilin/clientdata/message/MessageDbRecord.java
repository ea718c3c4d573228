/*
 * One message row in column order; originalKey marks edit rows, and edited marks an original whose
 * body was replaced.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserKey;
import java.util.List;

public record MessageDbRecord(MessageKey key, UserKey senderKey, RecipientKey receiverKey, String body, List<BodyRange> bodyRanges,
        InfoMessage infoMessage, long dateSent, long dateReceived, int expiresIn, long expireStarted, ReceiptType receiptType,
        long receiptTimestamp, boolean remoteDeleted, MessageKey originalKey, boolean edited) {
}
