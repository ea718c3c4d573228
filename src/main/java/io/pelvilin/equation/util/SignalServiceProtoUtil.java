package io.pelvilin.equation.util;

import org.whispersystems.signalservice.internal.push.SignalServiceProtos.DataMessage;

public class SignalServiceProtoUtil {

    /** A data message that carries a group v2 change. */
    public static boolean isGroupV2Update(DataMessage message) {
        // Both checks are needed: a group context without a change, such as a revision-zero
        // announcement, gives false.
        return message.hasGroupV2() && message.getGroupV2().hasGroupChange();
    }
}
