/*
 * One attachment row as read by AttachmentData, fields in column order; cdnKey is null when no
 * remote id was stored, and location is the text given to addAttachment.
 */
package io.pelvilin.clientdata.attachment;

import io.pelvilin.clientdata.message.MessageKey;
import org.whispersystems.signalservice.api.messages.SignalServiceAttachmentRemoteId;

public record AttachmentRecord(AttachmentKey key, MessageKey messageKey, int cdnNumber, SignalServiceAttachmentRemoteId cdnKey,
        String contentType, byte[] cipherKey, long size, byte[] digest, byte[] incrementalMac, int incrementalMacChunkSize, String fileName,
        int width, int height, String caption, String blurHash, String location) {
}
