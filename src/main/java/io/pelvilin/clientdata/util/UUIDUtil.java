/*
 * Turns a UUID into 16 big-endian bytes, most significant half first, the ByteBuffer default
 * order.
 */
package io.pelvilin.clientdata.util;

import java.nio.ByteBuffer;
import java.util.UUID;

public final class UUIDUtil {

    private UUIDUtil() {
    }

    public static byte[] toByteArray(UUID uuid) {
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
    }
}
