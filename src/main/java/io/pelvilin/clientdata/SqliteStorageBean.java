/*
 * Opens one SQLite connection for a database file, runs the bundled schema script on it, and hands
 * out data-access objects that all share that single Db. Each getter wraps the same Db in a fresh
 * object, so callers may create them freely and only the constructor does I/O. The kv table is
 * split into a preference and an account namespace, and the user cache is built from the account
 * namespace plus user data.
 */
package io.pelvilin.clientdata;

import io.pelvilin.clientdata.attachment.AttachmentData;
import io.pelvilin.clientdata.badge.BadgeData;
import io.pelvilin.clientdata.channel.ChannelData;
import io.pelvilin.clientdata.distributionlist.DistributionListData;
import io.pelvilin.clientdata.draft.DraftData;
import io.pelvilin.clientdata.group.GroupData;
import io.pelvilin.clientdata.keyvalue.KeyValueData;
import io.pelvilin.clientdata.message.MessageData;
import io.pelvilin.clientdata.message.ReceiptData;
import io.pelvilin.clientdata.quote.QuoteData;
import io.pelvilin.clientdata.reaction.ReactionData;
import io.pelvilin.clientdata.recipient.RecipientData;
import io.pelvilin.clientdata.sticker.StickerData;
import io.pelvilin.clientdata.user.UserCache;
import io.pelvilin.clientdata.user.UserData;
import io.pelvilin.clientdata.util.Db;
import java.io.InputStream;
import java.nio.file.Path;
import java.sql.DriverManager;

public class SqliteStorageBean {

    /**
     * The one connection wrapper; every object handed out below reads and writes through it.
     */
    private final Db db;

    public SqliteStorageBean(Path dbFile) {
        // schema.sql is looked up beside this class; if it is absent, in is null, readAllBytes
        // fails, and the failure surfaces as the IllegalStateException below.
        try (InputStream in = SqliteStorageBean.class.getResourceAsStream("schema.sql")) {
            db = new Db(DriverManager.getConnection("jdbc:sqlite:" + dbFile.toAbsolutePath()));
            // The script is split at every ';', so no statement may hold a ';' inside a literal or
            // trigger body; blank pieces, such as the text after the last ';', are skipped.
            for (String sql : new String(in.readAllBytes()).split(";")) {
                if (!sql.isBlank()) {
                    db.update(sql);
                }
            }
        } catch (Exception e) {
            // A failure to open the file, read the script or run any statement aborts
            // construction.
            throw new IllegalStateException(e);
        }
    }

    public GroupData getGroupData() { return new GroupData(db); }
    public MessageData getMessageData() { return new MessageData(db); }
    public UserData getUserData() { return new UserData(db); }
    public BadgeData getBadgeData() { return new BadgeData(db); }
    public ChannelData getChannelData() { return new ChannelData(db); }
    public RecipientData getRecipientData() { return new RecipientData(db); }
    public QuoteData getQuoteData() { return new QuoteData(db); }
    public AttachmentData getAttachmentData() { return new AttachmentData(db); }
    public ReactionData getReactionData() { return new ReactionData(db); }
    public ReceiptData getReceiptData() { return new ReceiptData(db); }
    public StickerData getStickerData() { return new StickerData(db); }
    public DraftData getDraftData() { return new DraftData(db); }
    public DistributionListData getDistributionListData() { return new DistributionListData(db); }
    public UserCache getUserCache() { return new UserCache(account(), getUserData()); }
    public KeyValueData preference() { return new KeyValueData(db, "preference"); }
    public KeyValueData account() { return new KeyValueData(db, "account"); }
    public Db db() { return db; }
}
