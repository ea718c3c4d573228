package io.pelvilin.equation.model;

import org.whispersystems.signalservice.api.messages.SignalServiceAttachmentPointer;

/**
 * A received attachment pointer and where its file was stored.
 */
public record AttachmentPointer(SignalServiceAttachmentPointer pointer, String location) {
}
