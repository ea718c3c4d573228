/*
 * Holds one user row as UserData reads it: identifiers, profile fields, local avatar path, sharing
 * setting and nickname. getServiceId prefers the ACI, falls back to the PNI, and is empty when
 * both are null.
 */
package io.pelvilin.clientdata.user;

import io.pelvilin.clientdata.recipient.RecipientKey;
import java.util.Optional;
import org.whispersystems.signalservice.api.push.ServiceId;

public record UserDbRecord(UserKey key, RecipientKey recipientKey, ServiceId.ACI aci, ServiceId.PNI pni, String e164, String username,
        byte[] profileKey, String profileGivenName, String profileFamilyName, String profileAbout, String profileAvatarUrl,
        String avatarPath, PhoneNumberSharing phoneNumberSharing, String nickGiven, String nickFamily, String note) {

    public Optional<ServiceId> getServiceId() { return aci != null ? Optional.of(aci) : Optional.ofNullable(pni); }
}
