/*
 * Mutable holder for one message's data while it is received or sent. Chained setters return this
 * same instance, so calls can be strung together, while the key, profile and expiration setters
 * return nothing. Received attachments are kept in two parallel lists that attachmentPointer fills
 * together. No value is validated when it is set.
 */
package io.pelvilin.equation.model;

import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.InfoMessage;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserKey;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.whispersystems.signalservice.api.messages.SignalServiceAttachmentPointer;

/**
 * A message being received or sent, before it is stored.
 */
public class Message {

    private UserKey senderKey;
    private RecipientKey receiverKey;
    private String senderUuid;
    private String receiverUuid;
    private String content;
    /**
     * Starts as an empty list, but bodyRanges(...) replaces the reference, so passing null makes
     * getBodyRanges return null.
     */
    private List<BodyRange> bodyRanges = new ArrayList<>();
    private InfoMessage infoMessage;
    private long timestamp;
    private long origTimestamp;
    private long serverTimestamp;
    private boolean viewOnce;
    private byte[] masterKeyBytes;
    private byte[] profileKeyBytes;
    private int expiration;
    private long expireTimestamp;
    /**
     * attachmentPointer appends to both lists at once. This keeps index i of one list matching
     * index i of the other, as long as nothing adds to them through the getters.
     */
    private final List<Attachment> attachment = new ArrayList<>();
    private final List<AttachmentPointer> attachmentPointers = new ArrayList<>();

    /**
     * Each chained setter overwrites the earlier value and returns this same object.
     */
    public Message senderKey(UserKey senderKey) { this.senderKey = senderKey; return this; }
    public Message receiverKey(RecipientKey receiverKey) { this.receiverKey = receiverKey; return this; }
    public Message senderUuid(String senderUuid) { this.senderUuid = senderUuid; return this; }
    public Message receiverUuid(String receiverUuid) { this.receiverUuid = receiverUuid; return this; }
    public Message content(String content) { this.content = content; return this; }
    public Message bodyRanges(List<BodyRange> bodyRanges) { this.bodyRanges = bodyRanges; return this; }
    public Message infoMessage(InfoMessage infoMessage) { this.infoMessage = infoMessage; return this; }
    public Message timestamp(long timestamp) { this.timestamp = timestamp; return this; }
    public Message origTimestamp(long origTimestamp) { this.origTimestamp = origTimestamp; return this; }
    public Message serverTimestamp(long serverTimestamp) { this.serverTimestamp = serverTimestamp; return this; }
    public Message viewOnce(boolean viewOnce) { this.viewOnce = viewOnce; return this; }

    /** Adds a received attachment and its stored file. */
    public Message attachmentPointer(SignalServiceAttachmentPointer pointer, String location) {
        attachmentPointers.add(new AttachmentPointer(pointer, location));
        // The content type is taken from the pointer, so the Attachment can be used without the
        // pointer.
        attachment.add(new Attachment(Path.of(location), pointer.getContentType()));
        return this;
    }

    /**
     * Unlike the chained setters above, these return void and must be called as separate
     * statements.
     */
    public void setMasterKeyBytes(byte[] masterKeyBytes) { this.masterKeyBytes = masterKeyBytes; }
    public void setProfileKeyBytes(byte[] profileKeyBytes) { this.profileKeyBytes = profileKeyBytes; }
    public void setExpiration(int expiration) { this.expiration = expiration; }
    public void setExpireTimestamp(long expireTimestamp) { this.expireTimestamp = expireTimestamp; }

    public UserKey getSenderKey() { return senderKey; }
    public RecipientKey getReceiverKey() { return receiverKey; }
    public String getContent() { return content; }
    public List<BodyRange> getBodyRanges() { return bodyRanges; }
    public InfoMessage getInfoMessage() { return infoMessage; }
    public long getTimestamp() { return timestamp; }
    public long getServerTimestamp() { return serverTimestamp; }
    public byte[] getMasterKeyBytes() { return masterKeyBytes; }
    public int getExpiration() { return expiration; }
    public long getExpireTimestamp() { return expireTimestamp; }
    /**
     * The getters hand out the live lists, so any change made through them shows in this Message.
     */
    public List<Attachment> getAttachment() { return attachment; }
    public List<AttachmentPointer> getAttachmentPointers() { return attachmentPointers; }
}
