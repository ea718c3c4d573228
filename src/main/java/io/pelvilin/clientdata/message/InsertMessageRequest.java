/*
 * Mutable holder for what MessageData.insertMessage stores for a new message or an edit. Unset
 * numbers stay 0, bodyRanges starts as an empty list, and setBodyRanges keeps the given list
 * itself rather than a copy.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserKey;
import java.util.ArrayList;
import java.util.List;

public class InsertMessageRequest {

    private UserKey senderKey;
    private RecipientKey receiverKey;
    /**
     * A null content is stored as ''.
     */
    private String content;
    private List<BodyRange> bodyRanges = new ArrayList<>();
    private InfoMessage infoMessage;
    private long timestamp;
    /**
     * Left at 0, insertMessage uses the current time instead.
     */
    private long receivedTimestamp;
    private int expiration;
    private long expireTimestamp;
    /**
     * When set, the insert becomes an edit of that message.
     */
    private MessageKey originalKey;

    public UserKey getSenderKey() { return senderKey; }
    public void setSenderKey(UserKey v) { senderKey = v; }
    public RecipientKey getReceiverKey() { return receiverKey; }
    public void setReceiverKey(RecipientKey v) { receiverKey = v; }
    public String getContent() { return content; }
    public void setContent(String v) { content = v; }
    public List<BodyRange> getBodyRanges() { return bodyRanges; }
    public void setBodyRanges(List<BodyRange> v) { bodyRanges = v; }
    public InfoMessage getInfoMessage() { return infoMessage; }
    public void setInfoMessage(InfoMessage v) { infoMessage = v; }
    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long v) { timestamp = v; }
    public long getReceivedTimestamp() { return receivedTimestamp; }
    public void setReceivedTimestamp(long v) { receivedTimestamp = v; }
    public int getExpiration() { return expiration; }
    public void setExpiration(int v) { expiration = v; }
    public long getExpireTimestamp() { return expireTimestamp; }
    public void setExpireTimestamp(long v) { expireTimestamp = v; }
    public MessageKey getOriginalKey() { return originalKey; }
    public void setOriginalKey(MessageKey v) { originalKey = v; }
}
