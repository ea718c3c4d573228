// Replacement of outside code, written for this project from its callers.
package org.whispersystems.signalservice.api.archive;

public record CopyMediaRequest(RemoteAttachment sourceAttachment, int objectLength, byte[] mediaId, byte[] hmacKey,
        byte[] encryptionKey, byte[] iv) {}
