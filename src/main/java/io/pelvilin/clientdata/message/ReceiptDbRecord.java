/*
 * One receipt: which user, for which message, of what type, when and by which protocol.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.user.UserKey;

public record ReceiptDbRecord(ReceiptKey key, UserKey userKey, MessageKey messageKey, ReceiptType type, long timestamp, ReceiptProtocol protocol) {
}
