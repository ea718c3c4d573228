/*
 * Stores groups in the grp table, each tied to its own recipient row, and maps rows to GroupRecord
 * with the recipient loaded and the master key and members decoded. create makes a placeholder row
 * marked unknown; update fills in title, description, revision and members, clears that mark and
 * copies the disappearing-message timer to the recipient.
 */
package io.pelvilin.clientdata.group;

import io.pelvilin.clientdata.recipient.RecipientData;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.util.Db;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.whispersystems.signalservice.api.push.ServiceId;

/** Members are stored as ACI texts joined by ','. */
public class GroupData {

    private final Db db;
    private final Db.Row<GroupRecord> row;

    public GroupData(Db db) {
        this.db = db;
        RecipientData recipients = new RecipientData(db);
        row = rs -> {
            try {
                // Members text "" splits into one empty piece that the filter drops, so a new
                // group reads back with no members, while "a,b" gives two ACIs.
                return new GroupRecord(Db.key(rs, 1, GroupKey::new), recipients.findByKey(Db.key(rs, 2, RecipientKey::new)),
                        new GroupMasterKey(rs.getBytes(3)), rs.getString(4), rs.getString(5), rs.getInt(6),
                        Arrays.stream(rs.getString(7).split(",")).filter(s -> !s.isEmpty()).map(ServiceId.ACI::parseOrNull).toList(),
                        rs.getBoolean(8), rs.getBoolean(9), rs.getBoolean(10), rs.getInt(11));
            } catch (InvalidInputException e) {
                // Stored key bytes that GroupMasterKey rejects fail the read with an unchecked
                // exception.
                throw new IllegalStateException(e);
            }
        };
    }

    public GroupKey create(GroupMasterKey masterKey) {
        GroupKey key = new GroupKey();
        // The recipient row is made first, as an argument, so the group row can point at it; title
        // and description start NULL, revision 0, members empty, is_unknown 1, and hideStory,
        // whitelisted and timer 0.
        db.update("INSERT INTO grp VALUES (?, ?, ?, NULL, NULL, 0, '', 1, 0, 0, 0)", key, new RecipientData(db).create(true), masterKey.serialize());
        return key;
    }

    public GroupRecord findByKey(GroupKey key) { return db.one("SELECT * FROM grp WHERE id = ?", row, key); }
    public GroupRecord getGroupByRecipientKey(RecipientKey key) { return db.one("SELECT * FROM grp WHERE recipient_key = ?", row, key); }

    public Optional<GroupRecord> findByMasterKey(byte[] masterKey) {
        return Optional.ofNullable(db.one("SELECT * FROM grp WHERE master_key = ?", row, masterKey));
    }

    public List<GroupRecord> findAll() { return db.list("SELECT * FROM grp", row); }

    public void update(GroupKey key, String title, String description, int revision, List<ServiceId.ACI> members, int expirationTime) {
        db.update("UPDATE grp SET title = ?, description = ?, revision = ?, members = ?, is_unknown = 0 WHERE id = ?", title, description,
                revision, String.join(",", members.stream().map(ServiceId::toString).toList()), key);
        modifyExpirationTime(key, expirationTime);
    }

    /** The group timer is also the timer of the group's recipient. */
    public void modifyExpirationTime(GroupKey key, int expirationTime) {
        db.update("UPDATE grp SET expiration_time = ? WHERE id = ?", expirationTime, key);
        // The subquery finds the group's recipient; for an unknown group key neither update
        // changes anything.
        db.update("UPDATE recipient SET expire_messages = ? WHERE id = (SELECT recipient_key FROM grp WHERE id = ?)", expirationTime, key);
    }
}
