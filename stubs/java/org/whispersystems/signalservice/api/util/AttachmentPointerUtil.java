// Replacement of outside code, written for this project from its callers.
package org.whispersystems.signalservice.api.util;

import com.google.protobuf.ByteString;

import java.util.Optional;

import org.whispersystems.signalservice.api.InvalidMessageStructureException;
import org.whispersystems.signalservice.api.messages.*;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.AttachmentPointer;

public final class AttachmentPointerUtil {

    public static SignalServiceAttachmentPointer createSignalAttachmentPointer(AttachmentPointer p) throws InvalidMessageStructureException {
        // A cdnKey is required here, while the real library also accepts a numeric cdnId and fails
        // only when neither is set.
        if (!p.hasCdnKey()) {
            throw new InvalidMessageStructureException("No cdnKey");
        }
        return new SignalServiceAttachmentPointer(p.getCdnNumber(), new SignalServiceAttachmentRemoteId(p.getCdnKey()),
                p.getContentType(), p.getKey().toByteArray(), p.getSize(), p.hasDigest() ? p.getDigest().toByteArray() : null,
                p.hasIncrementalMac() ? p.getIncrementalMac().toByteArray() : null, p.getIncrementalMacChunkSize(),
                p.hasFileName() ? p.getFileName() : null, p.getWidth(), p.getHeight(),
                p.hasCaption() ? p.getCaption() : null, p.hasBlurHash() ? p.getBlurHash() : null);
    }

    public static AttachmentPointer createAttachmentPointer(SignalServiceAttachmentPointer a) {
        // No flags, upload timestamp or UUID are carried, unlike the real pointer.
        AttachmentPointer.Builder b = AttachmentPointer.newBuilder().setCdnNumber(a.getCdnNumber())
                .setCdnKey(a.getRemoteId().getV3()).setKey(ByteString.copyFrom(a.getKey())).setSize((int) a.getSize())
                .setIncrementalMacChunkSize(a.getIncrementalMacChunkSize()).setWidth(a.getWidth()).setHeight(a.getHeight());
        Optional.ofNullable(a.getContentType()).ifPresent(b::setContentType);
        Optional.ofNullable(a.getDigest()).map(ByteString::copyFrom).ifPresent(b::setDigest);
        Optional.ofNullable(a.getIncrementalDigest()).map(ByteString::copyFrom).ifPresent(b::setIncrementalMac);
        Optional.ofNullable(a.getFileName()).ifPresent(b::setFileName);
        Optional.ofNullable(a.getCaption()).ifPresent(b::setCaption);
        Optional.ofNullable(a.getBlurHash()).ifPresent(b::setBlurHash);
        return b.build();
    }
}
