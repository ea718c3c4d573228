/*
 * Saves the attachment pointers of a message as attachment rows and reads them back as
 * AttachmentRecord values. addAttachment writes the pointer's fields and ROW rebuilds them, both
 * in the same sixteen-column order.
 */
package io.pelvilin.clientdata.attachment;

import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.util.Db;
import java.util.List;
import org.whispersystems.signalservice.api.messages.SignalServiceAttachmentPointer;
import org.whispersystems.signalservice.api.messages.SignalServiceAttachmentRemoteId;

public class AttachmentData {

    /**
     * Reads columns 1 to 16 by position, matching the VALUES order in addAttachment; a NULL remote
     * id stays null, and any other text is wrapped back into a remote id.
     */
    private static final Db.Row<AttachmentRecord> ROW = rs -> new AttachmentRecord(Db.key(rs, 1, AttachmentKey::new),
            Db.key(rs, 2, MessageKey::new), rs.getInt(3), rs.getString(4) == null ? null : new SignalServiceAttachmentRemoteId(rs.getString(4)),
            rs.getString(5), rs.getBytes(6), rs.getLong(7), rs.getBytes(8), rs.getBytes(9), rs.getInt(10), rs.getString(11), rs.getInt(12),
            rs.getInt(13), rs.getString(14), rs.getString(15), rs.getString(16));
    private final Db db;

    public AttachmentData(Db db) { this.db = db; }

    public AttachmentKey addAttachment(MessageKey messageKey, SignalServiceAttachmentPointer p, String location) {
        AttachmentKey key = new AttachmentKey();
        // With no column list, the arguments must follow the table's column order; only the remote
        // id's V3 text is kept, and a missing remote id is stored as NULL.
        db.update("INSERT INTO attachment VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", key, messageKey, p.getCdnNumber(),
                p.getRemoteId() == null ? null : p.getRemoteId().getV3(), p.getContentType(), p.getKey(), p.getSize(), p.getDigest(),
                p.getIncrementalDigest(), p.getIncrementalMacChunkSize(), p.getFileName(), p.getWidth(), p.getHeight(), p.getCaption(),
                p.getBlurHash(), location);
        return key;
    }

    public AttachmentRecord findByKey(AttachmentKey key) { return db.one("SELECT * FROM attachment WHERE id = ?", ROW, key); }
    public List<AttachmentRecord> findByMessageKey(MessageKey key) { return db.list("SELECT * FROM attachment WHERE message_key = ?", ROW, key); }
}
