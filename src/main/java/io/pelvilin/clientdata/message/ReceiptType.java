/*
 * Receipt stages with numbers; valueOf(int) indexes values(), so each number must equal its
 * position, and an out-of-range number throws.
 */
package io.pelvilin.clientdata.message;

public enum ReceiptType {
    SENT(0), DELIVERY(1), READ(2), VIEWED(3);

    private final int value;

    ReceiptType(int value) {
        this.value = value;
    }

    public int value() { return value; }
    public static ReceiptType valueOf(int value) { return values()[value]; }
}
