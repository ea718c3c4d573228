package io.pelvilin.equation.user;

import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserKey;

import org.whispersystems.signalservice.api.push.ServiceId;

/**
 * A user as the user interface shows it.
 */
public record UserRecord(UserKey key, RecipientKey recipientKey, ServiceId.ACI aci, String name, String e164,
        String username, String avatarPath) {
}
