package io.pelvilin.equation.model;

import io.pelvilin.clientdata.quote.QuoteRecord;

/**
 * A quote with the message it quotes, null when that message is gone.
 */
public record FullQuoteRecord(QuoteRecord quote, MessageRecord quotedMessage) {
}
