// Replacement of outside code, written for this project from its callers.
package org.whispersystems.signalservice.api.util;

import com.google.protobuf.ByteString;

import java.nio.ByteBuffer;
import java.util.UUID;

public final class UuidUtil {

    public static UUID fromByteString(ByteString bs) {
        ByteBuffer b = bs.asReadOnlyByteBuffer();
        return new UUID(b.getLong(), b.getLong());
    }

    public static ByteString toByteString(UUID uuid) {
        return ByteString.copyFrom(ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
                .putLong(uuid.getLeastSignificantBits()).array());
    }
}
