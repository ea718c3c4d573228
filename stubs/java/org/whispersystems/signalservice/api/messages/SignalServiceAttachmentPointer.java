// Replacement of outside code, written for this project from its callers.
package org.whispersystems.signalservice.api.messages;

/** Immutable; the components are named after the getters that callers use. */
public record SignalServiceAttachmentPointer(int getCdnNumber, SignalServiceAttachmentRemoteId getRemoteId, String getContentType,
        byte[] getKey, long getSize, byte[] getDigest, byte[] getIncrementalDigest, int getIncrementalMacChunkSize,
        String getFileName, int getWidth, int getHeight, String getCaption, String getBlurHash) {}
