/*
 * Turns decoded incoming protocol content into database updates and client callbacks. shouldIgnore
 * decides from block state and group membership whether a Content is dropped, and the typing,
 * receipt and data-message processors then handle each kind. processDataMessage fills two parallel
 * objects: an InsertMessageRequest that is written to storage and a Message model that collects
 * attachments, stickers and timestamps. After group-v2 changes, attachments, deletes and timer
 * updates are applied, the row is stored with its quote and attachment rows and handed to the
 * MessagingClient. Receipts, deletes and quotes all find earlier messages by sender recipient key
 * plus sent timestamp.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.attachment.AttachmentKey;
import io.pelvilin.clientdata.attachment.AttachmentRecord;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.channel.ChannelRecord;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.InfoMessage;
import io.pelvilin.clientdata.message.InsertMessageRequest;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.message.ReceiptDbRecord;
import io.pelvilin.clientdata.message.ReceiptKey;
import io.pelvilin.clientdata.message.ReceiptProtocol;
import io.pelvilin.clientdata.message.ReceiptType;
import io.pelvilin.clientdata.quote.QuoteKey;
import io.pelvilin.clientdata.quote.QuoteRecord;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.Attachment;
import io.pelvilin.equation.model.AttachmentPointer;
import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.user.UserRecord;
import io.pelvilin.equation.util.SignalServiceProtoUtil;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.groups.GroupIdentifier;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;
import org.signal.storageservice.protos.groups.local.DecryptedGroupChange;
import org.whispersystems.signalservice.api.InvalidMessageStructureException;
import org.whispersystems.signalservice.api.messages.SignalServiceAttachmentPointer;
import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.api.util.AttachmentPointerUtil;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.Content;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.DataMessage;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.Envelope;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.ReceiptMessage;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.TypingMessage;

public class MessageContentProcessor {
    private final static Logger LOG = Logger.getLogger(MessageContentProcessor.class.getName());

    private final SqliteStorageBean storageBean;
    private final WaveManager waveManager;
    private final WaveCallManager waveCallManager;
    /**
     * Starts as the manager's messageListener and can be replaced through setMessagingClient;
     * every client callback in this class goes through this field.
     */
    private MessagingClient waveClient;

    public MessageContentProcessor(SqliteStorageBean storageBean, WaveManager waveManager) {
        this.storageBean = storageBean;
        this.waveManager = waveManager;
        // Cached once here and used only to peek group calls when a group data message carries a
        // call update.
        waveCallManager = waveManager.getWaveCallManager();
        waveClient = waveManager.messageListener;
    }

    public void setMessagingClient(MessagingClient client) {
        waveClient = client;
    }

    /**
     * Returns true when the content must be dropped. For data messages in a group, a blocked group
     * drops everything, and a group with no stored members falls back to the sender's block flag.
     * Otherwise content is dropped if it is real content in a group with no members, or if the
     * sender is blocked, unless the message is a group-v2 update.
     */
    public boolean shouldIgnore(Content content, RecipientRecord senderRecipient,
            RecipientRecord channelRecipient) {
        if (content.hasDataMessage()) {
            DataMessage message = content.getDataMessage();
            if (channelRecipient.isGroup() && channelRecipient.blocked()) {
                return true;
            }
            if (channelRecipient.isGroup()) {
                // The group record is used without a null check, so a group recipient is expected
                // to always have a matching group row.
                GroupRecord group = storageBean.getGroupData().getGroupByRecipientKey(channelRecipient.key());
                if (group.isUnknown()) {
                    return senderRecipient.blocked();
                }
                boolean isTextMessage = message.hasBody();
                // Any non-body payload counts as media here, including body ranges, previews,
                // contacts and quotes.
                boolean isMediaMessage =  message.getAttachmentsCount() > 0 || message.hasQuote()
                        || message.getContactCount() > 0 || message.hasSticker() || 
                        message.getBodyRangesCount() > 0 || message.getPreviewCount() > 0;
                // This is a bit test, so a message whose flags include the timer-update bit
                // alongside other bits still counts as a timer update here.
                boolean isExpireMessage = (message.getFlags() & DataMessage.Flags.EXPIRATION_TIMER_UPDATE_VALUE) != 0;
                boolean isGv2Update = SignalServiceProtoUtil.isGroupV2Update(message);

                // Example: a text message in a group with zero members gives isContentMessage true
                // and isGroupActive false, so it is ignored. A group-v2 update from a blocked
                // sender fails both clauses and is kept.
                boolean isContentMessage = !isGv2Update && !isExpireMessage &&
                        (isTextMessage || isMediaMessage);
                boolean isGroupActive = group.members().size() > 0;
                return  (isContentMessage && !isGroupActive)
                        || (senderRecipient.blocked() && !isGv2Update);
            } else {
                if (senderRecipient.blocked()) {
                    LOG.info("Will ignore this messge due to senderBlocked");
                }
                return senderRecipient.blocked();
            }
        } else if (content.hasCallMessage()) {
            return senderRecipient.blocked();
        } else if (content.hasTypingMessage()) {
            // A typing message from an unblocked sender falls through to the final return false.
            if (senderRecipient.blocked()) {
                return true;
            }
        } else if (content.hasStoryMessage()) {
            if (channelRecipient.isGroup() && channelRecipient.blocked()) {
                return true;
            }
            return senderRecipient.blocked();
        }
        // Reached by typing messages from unblocked senders and by any content that has no data,
        // call, typing or story message.
        return false;
    }

    public void processTypingMessage(TypingMessage typingMessage, RecipientKey senderRecipientKey, RecipientKey channelRecipientKey) {
        LOG.info("Process typing message for sender = " + senderRecipientKey +
                " and channel = " + channelRecipientKey);
        // Only STARTED counts as started. The callback receives the flag and its negation, so
        // every other action is reported as stopped.
        boolean started = typingMessage.getAction() == TypingMessage.Action.STARTED;
        waveClient.gotTypingAction(senderRecipientKey, channelRecipientKey,
                started, !started);
    }
    
    public void processReceiptMessage(ReceiptMessage receiptMessage, long timestamp, RecipientKey senderRecipient) {
        // The proto type number is shifted up by one before the ReceiptType lookup, so proto
        // number 0 maps to ReceiptType value 1. The raw shifted int t is what the client callback
        // receives.
        int t = receiptMessage.getType().getNumber()+1;
        ReceiptType rt = ReceiptType.valueOf(t);
        // The type is converted before this check, so a receipt with an empty timestamp list is
        // still dropped.
        if (receiptMessage.getTimestampCount() == 0) {
            LOG.warning("Receipt message without timestamps, ignoring it");
            return;
        }
        // The channel is resolved from the first timestamp only, and all timestamps in the receipt
        // are reported against that one channel.
        long origTimestamp = receiptMessage.getTimestamp(0);
        UserDbRecord self = storageBean.getUserCache().getSelf();
        RecipientKey channelRecipientKey = findChannelRecipientBySenderAndTimeStamp(self, origTimestamp);
        // If the first timestamp matches no message sent by this user, the whole receipt is
        // dropped and no callback fires.
        if (channelRecipientKey == null) {
            return;
        }
        for (long l : receiptMessage.getTimestampList()) {
            // Each timestamp is looked up among messages whose sender is this user. Unmatched ones
            // are skipped silently but still appear in the list passed to the callback.
            MessageDbRecord record = storageBean.getMessageData().getByFromRecipientKeyAndDateSent(self.recipientKey(), l);
            if (record != null) {
                LOG.info("Got record from " + record.senderKey() + ", to = " + record.receiverKey());
                // The status is updated with the envelope timestamp, and one receipt row is added
                // per matched message. That row is keyed by the user behind the receipt's sender
                // recipient.
                storageBean.getMessageData().updateReceiptStatus(record.key(), rt, timestamp);
                // and let's create a receipt record
                UserRecord userRecord = waveManager.getUserByRecipientKey(senderRecipient);
                ReceiptDbRecord rdr = new ReceiptDbRecord(new ReceiptKey(), userRecord.key(), record.key(), rt, 
                        timestamp, ReceiptProtocol.DEFAULT);
                storageBean.getReceiptData().addReceipt(rdr);
            }
        }
        waveClient.gotReceiptMessage(senderRecipient, channelRecipientKey, t, receiptMessage.getTimestampList(), timestamp);
    }

    /**
     * A targetTimestamp of 0 marks an ordinary, non-edited message.
     */
    public void processDataMessage(Envelope envelope, DataMessage dm, UserDbRecord sender,
            RecipientRecord receiver) {
        processDataMessage(envelope, dm, sender, receiver, 0L);
    }
    
    /**
     * Builds and stores one incoming data message. targetTimestamp is passed to
     * handleEditedMessage and saved as the message's origTimestamp.
     */
    public void processDataMessage(Envelope envelope, DataMessage dm, UserDbRecord sender,
            RecipientRecord receiver, long targetTimestamp) {
        LOG.info("Process PB datamessage with servertimestamp " + envelope.getServerTimestamp() + " and sender = " + sender + " and receiver = " + receiver + " with key = " + receiver.key());
        // True when the sender is this account, for example a sync of the user's own outgoing
        // message. Such messages later get a SENT receipt and advance lastRead.
        boolean selfMessage = storageBean.getUserCache().getSelf().key().equals(sender.key());
        long timestamp = dm.getTimestamp();
        InsertMessageRequest messageRequest = new InsertMessageRequest();
        messageRequest.setSenderKey(sender.key());
        messageRequest.setReceiverKey(receiver.key());
        Message msg = new Message();
        msg.senderKey(sender.key()).receiverKey(receiver.key());
        msg.serverTimestamp(envelope.getServerTimestamp());
        // orElseThrow makes a sender without a service id abort processing with
        // NoSuchElementException.
        msg.senderUuid(sender.getServiceId().orElseThrow().toString());
        if (dm.hasIsViewOnce()) {
            msg.viewOnce(dm.getIsViewOnce());
        }
        
        LOG.info("PBGroup message? " + dm.hasGroupV2());
        boolean announceNewGroup = false;
        if (dm.hasGroupV2()) {
            GroupChangeUtil gcu = new GroupChangeUtil(waveManager, waveManager.getUserService(),
                    storageBean, waveClient);
            SignalServiceProtos.GroupContextV2 groupV2 = dm.getGroupV2();
            int revision = groupV2.getRevision();
            // Revision 0 with no body is treated as a new-group announcement, made before any
            // group change is applied.
            if (revision == 0 && !dm.hasBody()) {
                announceNewGroup = true;
                gcu.announceNewGroup(receiver, timestamp);
            }
            byte[] masterKeyBytes = groupV2.getMasterKey().toByteArray();
            // Uses the stored group's key when known, otherwise builds one from the raw bytes. It
            // is null when the bytes are rejected, which only disables the group call peek below.
            GroupMasterKey groupMasterKey = waveManager.getGroupByMasterKey(masterKeyBytes)
                    .map(GroupRecord::getMasterKey)
                    .orElseGet(() -> {
                        try {
                            return new GroupMasterKey(masterKeyBytes);
                        } catch (InvalidInputException ex) {
                            LOG.log(Level.SEVERE, null, ex);
                        }
                        return null;
                    });
            msg.setMasterKeyBytes(masterKeyBytes);
            
            
            if (groupV2.hasGroupChange()) {
                try {
                    // The change is decrypted with a freshly built master key. Any failure here,
                    // in gcu.process or in the group reload is caught below and logged, and
                    // processing of the message continues.
                    DecryptedGroupChange change = waveManager.getGroupManager().decryptChange(new GroupMasterKey(masterKeyBytes), groupV2.getGroupChange().toByteArray());
                    gcu.process(change, sender, receiver, timestamp);
                    
                    GroupRecord groupRecord = waveManager.retrieveGroupFromMasterKeyBytes(masterKeyBytes);
                    if (waveClient != null) {
                        waveClient.updateGroupRecord(groupRecord);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The group identifier is derived from the master key through the group secret params,
            // and the call manager then peeks the call by its serialized form.
            if (dm.hasGroupCallUpdate() && groupMasterKey != null) {
                GroupSecretParams groupSecretParams = GroupSecretParams.deriveFromMasterKey(groupMasterKey);
                GroupIdentifier groupIdentifier = groupSecretParams.getPublicParams().getGroupIdentifier();
                try {
                    waveCallManager.peekGroupCall(groupIdentifier.serialize());
                } catch (IOException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                }
            }
        } else {
            // For a direct message the receiver must be a user. Its service id, read with get(),
            // becomes the receiverUuid, so a missing id throws.
            UserDbRecord user = storageBean.getUserData().findByRecipientKey(receiver.key());
            LOG.info("DM, receiver recipient = " + receiver.key() + " with user key = "+ user.key() + " and service id = "+ user.getServiceId().get());
            String receiverUuid = user.getServiceId().get().toString();
            LOG.info("Now receiveruuid = " + receiverUuid);
            msg.receiverUuid(receiverUuid);
        }
        List<BodyRange> bodyRanges = new ArrayList<>();
        // Mention ranges keep their ACI. All other ranges get their style number mapped by the
        // manager. Start and length are copied unchanged.
        for (SignalServiceProtos.BodyRange bodyRange : dm.getBodyRangesList()) {
            if (bodyRange.hasMentionAci()) {
                bodyRanges.add(BodyRange.fromMentionAci(bodyRange.getMentionAci(), bodyRange.getStart(), bodyRange.getLength()));
            } else {
                BodyRange.Style style = waveManager.getStyleFromProto(bodyRange.getStyle().getNumber());
                bodyRanges.add(BodyRange.fromStyle(style, bodyRange.getStart(), bodyRange.getLength()));
            }
        }
        // The same list instance is shared by both the request and the message model.
        messageRequest.setBodyRanges(bodyRanges);
        msg.bodyRanges(bodyRanges);
        if (dm.hasProfileKey()) {
            msg.setProfileKeyBytes(dm.getProfileKey().toByteArray());
        }
        if (dm.getAttachmentsCount() > 0) {
            // Attachments are saved under a directory named after the sender's key.
            Path destinationDir = waveManager.SIGNAL_FX_ATTACHMENT_DIR.resolve(sender.key().toString());

            
            // A pointer that fails conversion or processing is logged and skipped, so msg can hold
            // fewer attachments than the proto lists.
            for (SignalServiceProtos.AttachmentPointer ssa : dm.getAttachmentsList()) {
                try {
                    SignalServiceAttachmentPointer ssap = AttachmentPointerUtil.createSignalAttachmentPointer(ssa);
                    Attachment att = waveManager.processAttachment(ssap, destinationDir);
                    if (att != null) {
                        msg.attachmentPointer(ssap, att.getPath().toAbsolutePath().toString());
                    } else {
                        LOG.severe("Couldn't set attachment!");
                    }
                } catch (InvalidMessageStructureException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                }
            }
        }

        // For a remote delete, the timestamp becomes the target's sent time. The record is re-read
        // after remoteDelete so the callback gets the updated row. The early return skips storage,
        // reactions and the expiry trigger.
        if (dm.hasDelete()) {
            DataMessage.Delete delete = dm.getDelete();
            timestamp = delete.getTargetSentTimestamp();
            msg.timestamp(timestamp);
            LOG.info("We have to delete msg with ts = " + timestamp);
            MessageDbRecord record = storageBean.getMessageData().getByFromRecipientKeyAndDateSent(sender.recipientKey(), timestamp);
            if (record != null) {
                storageBean.getMessageData().remoteDelete(record.key());
                record = storageBean.getMessageData().getByFromRecipientKeyAndDateSent(sender.recipientKey(), timestamp);
                if (waveClient != null) {
                    waveClient.messageRemotelyDeleted(waveManager.getMessageRecordFromDb(record));
                }
            } else {
                LOG.warning("Need to delete msg with rec " + sender + " and target " + timestamp + " but can't find it");
            }
            return;
        } else if (dm.hasSticker()) {
            try {
                waveManager.processSticker(dm.getSticker(), msg);
            } catch (InvalidMessageStructureException ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
        }

        // Unlike the bit test in shouldIgnore, this requires the flags to equal the timer-update
        // value exactly. The new timer is saved on the receiver recipient, and the info message
        // has no author when it is the user's own change.
        if (dm.hasFlags() && dm.getFlags() == DataMessage.Flags.EXPIRATION_TIMER_UPDATE_VALUE) {
            int newTimer = dm.getExpireTimer();
            storageBean.getRecipientData().setExpireMessages(receiver.key(), newTimer);
            InfoMessage infoMessage = waveManager.createTimerInfoMessage(newTimer,
                   selfMessage ? null : sender.aci());
            messageRequest.setInfoMessage(infoMessage);
            msg.infoMessage(infoMessage);
            waveClient.gotRecipientExpirationUpdate(receiver.key(), newTimer);
        }
        // Content is the body if present, "" when the proto lists attachments (even if all of them
        // failed), "" when msg gained attachments elsewhere, and null otherwise. Null content
        // without an info message means nothing is stored.
        if (dm.hasBody()) {
            msg.content(dm.getBody());
        } else if (dm.getAttachmentsCount() > 0) {
            msg.content("");
        } else {
            msg.content(msg.getAttachment().size() > 0 ? "" : null);
        }
        
        messageRequest.setContent(msg.getContent());

        // Without a channel for the receiver, the message is neither stored nor are its reactions
        // processed.
        ChannelKey channelKey = storageBean.getChannelData().findByRecipientKey(receiver.key());
        messageRequest.setTimestamp(timestamp);
        messageRequest.setExpiration(dm.getExpireTimer());
        waveManager.handleEditedMessage(targetTimestamp, messageRequest);
        
        // for storing
        msg.timestamp(timestamp);
        msg.origTimestamp(targetTimestamp);
        msg.setExpiration(dm.getExpireTimer());
        if (channelKey != null) {
            // Example: a reaction-only message has no body or attachments, so its content is null
            // and no row is inserted, but the reaction below is still processed.
            if (msg.getContent() != null || msg.getInfoMessage() != null)
            {
                if (receiver != null)
                {
                    // The dm's expire timer set earlier is replaced by the value held in the
                    // receiver record passed into this method.
                    messageRequest.setExpiration(receiver.expireMessages());
                    msg.setExpiration(receiver.expireMessages());
                    // For own messages the expiry countdown starts at the sent timestamp.
                    if (selfMessage) {
                        messageRequest.setExpireTimestamp(timestamp);
                        msg.setExpireTimestamp(timestamp);
                    }
                }
                else
                {
                    LOG.warning("RecipientRecord not found for Recipient " + receiver);
                }
                // For own messages the new row is marked SENT, and lastRead only moves forward, so
                // they do not count as unread. The unread count is then rechecked for the channel.
                MessageKey messageKey = storageBean.getMessageData().insertMessage(messageRequest);
                if (selfMessage) {
                    storageBean.getMessageData().updateReceiptStatus(messageKey, ReceiptType.SENT, timestamp);
                    ChannelRecord channelRecord = storageBean.getChannelData().findByKey(channelKey);
                    if (timestamp > channelRecord.lastRead()) {
                        storageBean.getChannelData().updateLastRead(channelKey, timestamp);
                    }
                }
                waveManager.checkUnreadMessagesForChannel(channelKey);
                // add quote if needed
                if (dm.hasQuote()) {
                    DataMessage.Quote quote = dm.getQuote();
                    long ts = quote.getId();
                    // The quoted author is parsed with parseOrNull. An unknown author or original
                    // message only logs a warning, and no quote row is written. Otherwise the row
                    // links the new message key to the original's key.
                    UserDbRecord userRecord = storageBean.getUserData().getUserForServiceId(
                            ServiceId.ACI.parseOrNull(quote.getAuthorAci()));
                    MessageDbRecord orig = userRecord == null ? null : storageBean.getMessageData()
                            .getByFromRecipientKeyAndDateSent(userRecord.recipientKey(), ts);
                    if (orig != null) {
                        QuoteRecord qr = new QuoteRecord(new QuoteKey(), messageKey, orig.key(), quote.getText(),
                                List.of(), QuoteRecord.Type.NORMAL);
                        storageBean.getQuoteData().addQuote(qr);
                    } else {
                        LOG.warning("Can't find quoted message with timestamp " + ts);
                    }
                }

                // add attachment if needed
                for (AttachmentPointer attachmentPointer : msg.getAttachmentPointers()) {
                    // Each surviving attachment gets a row tied to the new message, which is then
                    // re-read and passed to backupAttachment.
                    AttachmentKey aKey = storageBean.getAttachmentData()
                            .addAttachment(messageKey, attachmentPointer.pointer(), attachmentPointer.location());
                    AttachmentRecord aRecord = storageBean.getAttachmentData().findByKey(aKey);
                    waveManager.backupAttachment(aRecord);
                }

                // Re-reading the row gives the client the stored form, including the receipt
                // status and key assigned above.
                MessageDbRecord dbRecord = storageBean.getMessageData().findByKey(messageKey);
                waveClient.gotMessageRecord(waveManager.getMessageRecordFromDb(dbRecord));
            }
            // Reactions are handled whenever a channel exists, whether or not a message row was
            // inserted.
            if (dm.hasReaction()) {
                waveManager.processIncomingReaction(dm.getReaction(), sender.recipientKey(), dm.getTimestamp());
            }
        } else {
            LOG.severe("Can't find a channelKey for this message! Not storing it.");
        }
        // Any message carrying an expire timer wakes the message collector, including messages
        // that were not stored.
        if (dm.hasExpireTimer()) {
            waveManager.getMessageCollector().trigger();
        }
    }

    /**
     * Finds the message the given user sent at the timestamp and returns its receiver key as the
     * channel recipient, or null when no such message is stored.
     */
    private RecipientKey findChannelRecipientBySenderAndTimeStamp(UserDbRecord sender, long timestamp) {
        LOG.log(Level.INFO, "Find message for senderKey {0} and timestamp {1}", new Object[]{sender.key(), timestamp});
        MessageDbRecord message = storageBean.getMessageData().getByFromRecipientKeyAndDateSent(sender.recipientKey(), timestamp);
        if (message != null) {
            LOG.log(Level.INFO, "senderKey = {0}, timestamp = {1}", new Object[]{sender.key(), timestamp});
            return message.receiverKey();
        }
        LOG.log(Level.WARNING, "Could not find message with timestamp {0}, maybe too old?", new Object[]{timestamp});
        return null;
    }

}
