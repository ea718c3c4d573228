/*
 * A quote row: messageKey quotes quotedMessageKey, with the quoted body, its mentions and a NORMAL
 * or GIFT_BADGE type.
 */
package io.pelvilin.clientdata.quote;

import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.MessageKey;
import java.util.List;

public record QuoteRecord(QuoteKey key, MessageKey messageKey, MessageKey quotedMessageKey, String body, List<BodyRange> mentions, Type type) {

    public enum Type { NORMAL, GIFT_BADGE }
}
