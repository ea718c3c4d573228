/*
 * Immutable record of one story: recipient key, body text and timestamp.
 */
package io.pelvilin.equation.model;

import io.pelvilin.clientdata.recipient.RecipientKey;

public record Story(RecipientKey recipientKey, String body, long timestamp) {
}
