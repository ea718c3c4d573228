package io.pelvilin.equation.call;

import io.pelvilin.clientdata.recipient.RecipientKey;

/**
 * One row of the call log.
 */
public record CallRecord(long callId, RecipientKey peer, boolean outgoing, boolean video, long timestamp, String event) {
}
