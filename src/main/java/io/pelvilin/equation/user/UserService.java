/*
 * Looks users up in the storage bean's user data and turns each row into a UserRecord whose
 * display name is worked out in toUserRecord. The single lookups pass null through when no row
 * matches, except the lookup by ACI, which wraps the result in an Optional.
 */
package io.pelvilin.equation.user;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.clientdata.user.UserKey;

import java.util.List;
import java.util.Optional;

import org.whispersystems.signalservice.api.push.ServiceId;

/**
 * Turns stored users into UserRecords.
 */
public class UserService {

    private final SqliteStorageBean storageBean;

    public UserService(SqliteStorageBean storageBean) {
        this.storageBean = storageBean;
    }

    public Optional<UserRecord> getUserByAci(ServiceId.ACI aci) {
        // ofNullable turns a null from toUserRecord into an empty Optional.
        return Optional.ofNullable(toUserRecord(storageBean.getUserData().findByAci(aci)));
    }

    public UserRecord getUserByKey(UserKey key) {
        return toUserRecord(storageBean.getUserData().findByKey(key));
    }

    public UserRecord getUserByRecipientKey(RecipientKey key) {
        return toUserRecord(storageBean.getUserData().findByRecipientKey(key));
    }

    public List<UserRecord> getAllUsers() {
        return storageBean.getUserData().findAll().stream().map(this::toUserRecord).toList();
    }

    /** The name is the nickname, else the profile name, else the username, number or ACI. */
    public UserRecord toUserRecord(UserDbRecord u) {
        if (u == null) {
            return null;
        }
        // join trims its result. A given name "Ann" with no family name gives "Ann", and two nulls
        // give "", which moves on to the next source.
        String name = join(u.nickGiven(), u.nickFamily());
        if (name.isEmpty()) {
            name = join(u.profileGivenName(), u.profileFamilyName());
        }
        if (name.isEmpty()) {
            // For example, a row with no nickname, no profile name and no username but e164
            // "+4981" gets the name "+4981". With all of these missing, the ACI's string form is
            // used.
            name = u.username() != null ? u.username() : u.e164() != null ? u.e164() : String.valueOf(u.aci());
        }
        return new UserRecord(u.key(), u.recipientKey(), u.aci(), name, u.e164(), u.username(), u.avatarPath());
    }

    private static String join(String given, String family) {
        return ((given == null ? "" : given) + " " + (family == null ? "" : family)).trim();
    }
}
