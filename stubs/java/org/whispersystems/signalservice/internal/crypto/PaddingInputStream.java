// Replacement of outside code, written for this project from its callers.
package org.whispersystems.signalservice.internal.crypto;

public final class PaddingInputStream {

    public static long getPaddedSize(long size) {
        return (long) Math.max(541, Math.floor(Math.pow(1.05, Math.ceil(Math.log(size) / Math.log(1.05)))));
    }
}
