/*
 * Keeps a user's profile badges as rows tied to the user. createBadge never removes or merges
 * rows, so a user's set is replaced by calling deleteByUserKey and then createBadge for each
 * badge.
 */
package io.pelvilin.clientdata.badge;

import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.clientdata.util.Db;
import java.util.List;
import org.whispersystems.signalservice.api.profiles.SignalServiceProfile;

public class BadgeData {

    private static final Db.Row<BadgeRecord> ROW = rs -> new BadgeRecord(Db.key(rs, 1, BadgeKey::new), Db.key(rs, 2, UserKey::new),
            rs.getString(3), rs.getString(4), rs.getString(5), rs.getString(6));
    private final Db db;

    public BadgeData(Db db) { this.db = db; }

    public void deleteByUserKey(UserKey key) { db.update("DELETE FROM badge WHERE user_key = ?", key); }

    public void createBadge(UserKey key, SignalServiceProfile.Badge b) {
        // Each call draws a new random row key, so adding the same badge twice leaves two rows.
        db.update("INSERT INTO badge VALUES (?, ?, ?, ?, ?, ?)", new BadgeKey(), key, b.getId(), b.getCategory(), b.getName(),
                b.getDescription());
    }

    public List<BadgeRecord> findByUserKey(UserKey key) { return db.list("SELECT * FROM badge WHERE user_key = ?", ROW, key); }
}
