/*
 * Reads and writes the user table through Db, mapping every row with ROW. create also makes a new
 * recipient on the same Db and stores its key, so each user created here gets its own recipient.
 * The setters change single columns, matched by user key, except storeProfile, which matches by
 * ACI.
 */
package io.pelvilin.clientdata.user;

import io.pelvilin.clientdata.recipient.RecipientData;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.util.Db;
import java.util.Collection;
import org.whispersystems.signalservice.api.profiles.SignalServiceProfile;
import org.whispersystems.signalservice.api.push.ServiceId;

public class UserData {

    /**
     * Positions 1 to 16 must line up with UserDbRecord's components in order. Column 13 holds a
     * PhoneNumberSharing name, and valueOf throws if it is null or unknown.
     */
    private static final Db.Row<UserDbRecord> ROW = rs -> new UserDbRecord(Db.key(rs, 1, UserKey::new), Db.key(rs, 2, RecipientKey::new),
            ServiceId.ACI.parseOrNull(rs.getString(3)), ServiceId.PNI.parseOrNull(rs.getString(4)), rs.getString(5), rs.getString(6),
            rs.getBytes(7), rs.getString(8), rs.getString(9), rs.getString(10), rs.getString(11), rs.getString(12),
            PhoneNumberSharing.valueOf(rs.getString(13)), rs.getString(14), rs.getString(15), rs.getString(16));
    private final Db db;

    public UserData(Db db) { this.db = db; }

    /**
     * where is pasted into the SQL as given, and its one value binds to the placeholders. Gives
     * the first matching row or null.
     */
    private UserDbRecord find(String where, Object p) { return db.one("SELECT * FROM user WHERE " + where, ROW, p); }

    public UserKey create(ServiceId.ACI aci, String e164) {
        UserKey key = new UserKey();
        // phone_sharing starts as 'UNKNOWN' so ROW's valueOf always has a name to parse. The
        // recipient is created before the user row that points to it.
        db.update("INSERT INTO user (id, recipient_key, aci, e164, phone_sharing) VALUES (?, ?, ?, ?, 'UNKNOWN')", key,
                new RecipientData(db).create(false), aci, e164);
        return key;
    }

    public UserDbRecord findByKey(UserKey key) { return find("id = ?", key); }
    public UserDbRecord findByRecipientKey(RecipientKey key) { return find("recipient_key = ?", key); }
    public UserDbRecord findByAci(ServiceId.ACI aci) { return find("aci = ?", aci); }
    /**
     * In SQLite both ?1 markers bind to the single value, so a match in either the aci or the pni
     * column finds the user. A null sid gives null without running a query.
     */
    public UserDbRecord getUserForServiceId(ServiceId sid) { return sid == null ? null : find("aci = ?1 OR pni = ?1", sid); }
    /**
     * Not ordered, so users come back in whatever order the database returns them.
     */
    public Collection<UserDbRecord> findAll() { return db.list("SELECT * FROM user", ROW); }

    /** The profile name is "given\0family". */
    public void storeProfile(ServiceId.ACI aci, SignalServiceProfile profile, byte[] profileKey) {
        // The limit of 2 keeps any later NUL inside the family part. A name without NUL gives one
        // element, and a null name gives two nulls. For example, "Ann\0Lee" gives given Ann and
        // family Lee, while "Ann" gives family null.
        String[] name = profile.getName() == null ? new String[2] : profile.getName().split("\0", 2);
        // Matches by ACI, so a user stored without an ACI is not changed. Columns not listed, such
        // as the nickname, keep their values.
        db.update("UPDATE user SET given_name = ?, family_name = ?, about = ?, avatar_url = ?, profile_key = ? WHERE aci = ?", name[0],
                name.length > 1 ? name[1] : null, profile.getAbout(), profile.getAvatar(), profileKey, aci);
    }

    public void setProfileKey(UserKey key, byte[] profileKey) { db.update("UPDATE user SET profile_key = ? WHERE id = ?", profileKey, key); }
    public void setUsername(UserKey key, String username) { db.update("UPDATE user SET username = ? WHERE id = ?", username, key); }

    public void setAvatarPath(UserKey key, String path, String avatarUrl) {
        db.update("UPDATE user SET avatar_path = ?, avatar_url = ? WHERE id = ?", path, avatarUrl, key);
    }

    public void setNickname(UserKey key, String given, String family, String note) {
        db.update("UPDATE user SET nick_given = ?, nick_family = ?, note = ? WHERE id = ?", given, family, note, key);
    }

    public void setPni(UserKey key, ServiceId.PNI pni) { db.update("UPDATE user SET pni = ? WHERE id = ?", pni, key); }
}
