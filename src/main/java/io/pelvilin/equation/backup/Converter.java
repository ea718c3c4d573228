/*
 * Turns records from a local SQLite-backed client store into protobuf Backup frames: the self
 * account, contacts, groups, chats and chat items carrying text, reactions, a quote and
 * attachments. Each recipient or chat built gets the next id from a counter and is recorded in
 * maps keyed by store keys. Later conversions read these maps, so recipients must be converted
 * before the chats that point at them, and chats before their messages. The maps and counters are
 * static, so every Converter instance shares them and they keep growing across conversions.
 * Attachment media names are derived from the account master key.
 */
package io.pelvilin.equation.backup;

import com.google.protobuf.ByteString;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.attachment.AttachmentRecord;
import io.pelvilin.clientdata.channel.ChannelRecord;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.keyvalue.Preferences;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.quote.QuoteRecord;
import io.pelvilin.clientdata.reaction.ReactionRecord;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.clientdata.util.UUIDUtil;

import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import org.thoughtcrime.securesms.backup.v2.proto.Backup;
import org.whispersystems.signalservice.api.backup.BackupKey;
import org.whispersystems.signalservice.api.kbs.MasterKey;

/**
 * Assigns backup ids and builds frames one record at a time; the caller decides the order of calls
 * and writes out the returned frames.
 */
public class Converter {


    private static final Logger LOG = Logger.getLogger(Converter.class.getName());


    /**
     * Store used for every lookup: preferences, users, reactions, quotes, attachments, messages
     * and the account master key.
     */
    private final SqliteStorageBean sqliteStorageBean;
    /**
     * Read once in the constructor and later compared with each message's sender key to decide
     * whether the message is outgoing.
     */
    private final UserDbRecord self;

    /**
     * Recipient id to built recipient; keyRecipientMap maps a store recipient key to that id. The
     * counter starts at 1, so the first recipient registered gets id 1.
     */
    static Map<Long, Backup.Recipient> recipientMap = new HashMap<>();
    static Map<RecipientKey, Long> keyRecipientMap = new HashMap<>();
    static long recipientIdCounter = 1L;

    /**
     * Chat id to built chat; keyChatMap maps a recipient key to the chat id, and chat items look
     * up their chat there.
     */
    static Map<Long, Backup.Chat> chatMap = new HashMap<>();
    static Map<RecipientKey, Long> keyChatMap = new HashMap<>();
    static long chatIdCounter = 1L;

    public Converter(SqliteStorageBean sqliteStorageBean) {
        this.sqliteStorageBean = sqliteStorageBean;
        this.self = sqliteStorageBean.getUserCache().getSelf();
    }

    /**
     * Copies only the non-null contact fields, leaving the rest unset in the proto, and registers
     * the contact as a new recipient.
     */
    Backup.Frame createContactFrame(UserDbRecord record) {
        Backup.Contact.Builder builder = Backup.Contact.newBuilder();
        if (record.aci() != null) {
            builder.setAci(ByteString.copyFrom(record.aci().toByteArray()));
        }
        if (record.pni() != null) {
            builder.setPni(ByteString.copyFrom(record.pni().toByteArray()));
        }
        if (record.username() != null) {
            builder.setUsername(record.username());
        }
        if (record.profileKey() != null) {
            builder.setProfileKey(ByteString.copyFrom(record.profileKey()));
        }
        if (record.profileGivenName() != null) {
            builder.setProfileGivenName(record.profileGivenName());
        }
        if (record.profileFamilyName() != null) {
            builder.setProfileFamilyName(record.profileFamilyName());
        }
        // Let's keep track of this contact (recipient)
        long myRecipientId = recipientIdCounter++;
        // The post-increment above hands out the current counter value, so with the counter at 3
        // this contact gets id 3 and the next recipient gets 4.
        Backup.Recipient recipient = Backup.Recipient.newBuilder()
                .setId(myRecipientId)
                .setContact(builder)
                .build();
        recipientMap.put(myRecipientId, recipient);
        // A repeated recipient key overwrites the earlier id here, while the earlier recipient
        // stays in recipientMap under its own id.
        keyRecipientMap.put(record.recipientKey(), myRecipientId);

        return Backup.Frame.newBuilder()
                .setRecipient(recipient)
                .build();
    }

    /**
     * Returns two frames, the self recipient first and then the account data, and registers the
     * user's own key so their messages and reactions resolve to that recipient.
     */
    List<Backup.Frame> createAccountFrames(UserDbRecord record) {
        Backup.AccountData.Builder builder = Backup.AccountData.newBuilder();
        if (record.profileKey() != null) {
            builder.setProfileKey(ByteString.copyFrom(record.profileKey()));
        }
        if (record.username() != null) {
            builder.setUsername(record.username());
        }
        Backup.AccountData.AccountSettings.Builder asb = Backup.AccountData.AccountSettings.newBuilder();
        Preferences prefs = sqliteStorageBean.preference().getPreferences();
        asb.setReadReceipts(prefs.readReceipts());
        asb.setTypingIndicators(prefs.typingIndicators());
        // The backup stores the inverse of the local flag, so storiesEnabled true becomes
        // storiesDisabled false.
        asb.setStoriesDisabled(!prefs.storiesEnabled());
        // Only the three listed values set a mode; any other constant leaves the field unset, and
        // a null value makes the enum switch throw NullPointerException.
        switch (record.phoneNumberSharing()) {
            case UNKNOWN:
                asb.setPhoneNumberSharingMode(Backup.AccountData.PhoneNumberSharingMode.UNKNOWN);
                break;
            case EVERYBODY:
                asb.setPhoneNumberSharingMode(Backup.AccountData.PhoneNumberSharingMode.EVERYBODY);
                break;
            case NOBODY:
                asb.setPhoneNumberSharingMode(Backup.AccountData.PhoneNumberSharingMode.NOBODY);
                break;
        }

        builder.setAccountSettings(asb);

        // Add self to recipients
        long myRecipientId = recipientIdCounter++;
        // The self recipient carries no data beyond its id; identifying details go into the
        // separate account frame.
        Backup.Recipient selfRecipient = Backup.Recipient.newBuilder()
                .setId(myRecipientId)
                .setSelf(Backup.Self.newBuilder().build())
                .build();
        recipientMap.put(myRecipientId, selfRecipient);
        keyRecipientMap.put(record.recipientKey(), myRecipientId);
        Backup.Frame recipientFrame = Backup.Frame.newBuilder()
                .setRecipient(selfRecipient)
                .build();

        Backup.Frame accountFrame = Backup.Frame.newBuilder()
                .setAccount(builder)
                .build();
        return List.of(recipientFrame, accountFrame);
    }

    Backup.Frame createGroupFrame(GroupRecord record) {
        Backup.Group.Builder builder = Backup.Group.newBuilder();
        // The master key is always serialized. A snapshot holding only the title is added when a
        // title exists.
        builder.setMasterKey(ByteString.copyFrom(record.getMasterKey().serialize()))
                .setHideStory(record.hideStory())
                .setWhitelisted(record.whitelisted());
        if (record.title() != null) {
            builder.setSnapshot(Backup.Group.GroupSnapshot.newBuilder()
                    .setTitle(Backup.Group.GroupAttributeBlob.newBuilder().setTitle(record.title())));
        }
        // Let's keep track of this group (recipient)
        long myRecipientId = recipientIdCounter++;
        Backup.Recipient recipient = Backup.Recipient.newBuilder()
                .setId(myRecipientId)
                .setGroup(builder)
                .build();
        recipientMap.put(myRecipientId, recipient);
        // Registered under the group's recipient key, the same kind of key createChatFrame looks
        // up, so a group chat finds this recipient.
        keyRecipientMap.put(record.recipient().key(), myRecipientId);

        return Backup.Frame.newBuilder()
                .setRecipient(recipient)
                .build();
    }

    Backup.Frame createChatFrame(ChannelRecord record) {
        Backup.Chat.Builder builder = Backup.Chat.newBuilder();

        // Let's keep track of this chat (recipient)
        long myChatId = chatIdCounter++;
        // The chat counter advances before the recipient lookup, so a lookup that fails below
        // still uses up a chat id.
        builder.setId(myChatId);
        builder.setArchived(record.archived());
        builder.setExpirationTimerMs(record.recipient().expireMessages());
        // The chat's recipient must already be registered by one of the recipient-building
        // methods; if not, this logs and throws an IllegalArgumentException without a message.
        Long recId = keyRecipientMap.get(record.recipient().key());
        if (recId == null) {
            LOG.severe("No recipient found for " + record.recipient());
            throw new IllegalArgumentException();
        }
        builder.setRecipientId(recId);
        Backup.Chat chat = builder.build();
        chatMap.put(myChatId, chat);
        // Later chat items look up their chat by receiver key in this map.
        keyChatMap.put(record.recipient().key(), myChatId);

        return Backup.Frame.newBuilder()
                .setChat(chat)
                .build();
    }

    Backup.Frame createChatItemFrame(MessageDbRecord record) {
        Backup.ChatItem.Builder builder = Backup.ChatItem.newBuilder();
        // The user record is dereferenced without a null check, so the sender key must resolve to
        // a stored user.
        UserDbRecord user = sqliteStorageBean.getUserData().findByKey(record.senderKey());
        Long authorId = keyRecipientMap.get(user.recipientKey());
        if (authorId == null) {
            // A missing author is only logged, and the chat item is still built with the author id
            // unset.
            LOG.info("Couldn't find author for " + record);
        } else {
            builder.setAuthorId(authorId);
        }

        // The receiver key is expected to have been registered by createChatFrame; the result is
        // passed straight to the setter.
        Long chatId = keyChatMap.get(record.receiverKey());
        builder.setChatId(chatId);
        builder.setDateSent(record.dateSent());
        // Zero or negative expiry values mean no expiry, and the fields stay unset.
        if (record.expireStarted() > 0) {
            builder.setExpireStartDate(record.expireStarted());
        }
        if (record.expiresIn() > 0) {
            builder.setExpiresInMs(record.expiresIn());
        }
        builder.setStandardMessage(createStandardMessageBuilder(record));

        // Only messages whose sender is the stored self key get outgoing details; all others get
        // no direction details here.
        if (self.key().equals(record.senderKey())) {
            // it's outgoing like
            Backup.ChatItem.OutgoingMessageDetails.Builder omBuilder = Backup.ChatItem.OutgoingMessageDetails.newBuilder();
            Backup.SendStatus.Builder sendStatusBuilder = Backup.SendStatus.newBuilder();
            // Delivery, read and viewed map directly; every other receipt type is reported as
            // UNKNOWN.
            switch (record.receiptType()) {
                case DELIVERY -> sendStatusBuilder.setDeliveryStatus(Backup.SendStatus.Status.DELIVERED);
                case READ -> sendStatusBuilder.setDeliveryStatus(Backup.SendStatus.Status.READ);
                case VIEWED -> sendStatusBuilder.setDeliveryStatus(Backup.SendStatus.Status.VIEWED);
                default -> sendStatusBuilder.setDeliveryStatus(Backup.SendStatus.Status.UNKNOWN);
            }

            sendStatusBuilder.setLastStatusUpdateTimestamp(record.receiptTimestamp());

            // Exactly one send status is recorded per outgoing message, stamped with the record's
            // receipt timestamp.
            omBuilder.addSendStatus(sendStatusBuilder);

            builder.setOutgoing(omBuilder);
        }

        return Backup.Frame.newBuilder()
                .setChatItem(builder.build())
                .build();
    }


    /**
     * Gathers body text, reactions, an optional quote and attachments, each fetched from the store
     * by this message's key; the order of the store queries does not affect the result.
     */
    Backup.StandardMessage.Builder createStandardMessageBuilder(MessageDbRecord record) {
         Backup.StandardMessage.Builder builder = Backup.StandardMessage.newBuilder();
        // add body
        Backup.Text.Builder textBuilder = createTextBuilder(record.body(), record.bodyRanges());
        builder.setText(textBuilder);
        // add reactions
        List<ReactionRecord> reactionRecords = sqliteStorageBean.getReactionData().findByMessageKey(record.key());
        for (ReactionRecord reactionRecord: reactionRecords) {
            builder.addReactions(createReactionBuilder(reactionRecord));
        }
        // add quote if there is one
        QuoteRecord quoteRecord = sqliteStorageBean.getQuoteData().findQuoteByMessageKey(record.key());
        if (quoteRecord != null) {
            builder.setQuote(createQuoteBuilder(quoteRecord));
        }
        List<AttachmentRecord> attachmentRecords = sqliteStorageBean.getAttachmentData().findByMessageKey(record.key());
        for (AttachmentRecord attrecord: attachmentRecords) {
            // Each attachment gets flag NONE, and its pointer is built from the attachment record
            // alone.
            Backup.MessageAttachment.Builder attBuilder = Backup.MessageAttachment.newBuilder()
                    .setPointer(createFilePointerBuilder(attrecord))
                    .setFlag(Backup.MessageAttachment.Flag.NONE);
            builder.addAttachments(attBuilder);
        }
        return builder;
    }

    Backup.FilePointer.Builder createFilePointerBuilder(AttachmentRecord record) {
        String mediaName = buildMediaName(record);

        Backup.FilePointer.Builder builder = Backup.FilePointer.newBuilder();

        // The backup locator is always set, with a media name derived from the attachment digest
        // and the record's CDN number and size.
        builder.setBackupLocator(Backup.FilePointer.BackupLocator.newBuilder()
                        .setCdnNumber(record.cdnNumber())
                        .setMediaName(mediaName)
                        .setSize(record.size())
        );

        if (record.cdnKey() != null) {
            builder.setCdnKey(record.cdnKey().getV3());
        }
        if (record.contentType() != null) {
            builder.setContentType(record.contentType());
        }

        byte[] im = record.incrementalMac();
        // An empty MAC array counts as absent, like null, so the field is set only when bytes
        // exist.
        if (im != null && im.length > 0) {
            builder.setIncrementalMac(ByteString.copyFrom(im));
        }
        // Zero values for chunk size, width and height count as absent and are not written.
        if (record.incrementalMacChunkSize() > 0) {
            builder.setIncrementalMacChunkSize(record.incrementalMacChunkSize());
        }
        if (record.fileName() != null) {
            builder.setFileName(record.fileName());
        }
        if (record.width() > 0) {
            builder.setWidth(record.width());
        }
        if (record.height() > 0) {
            builder.setHeight(record.height());
        }
        if (record.caption() != null) {
            builder.setCaption(record.caption());
        }
        if (record.blurHash() != null) {
            builder.setBlurHash(record.blurHash());
        }
        return builder;

    }

    /**
     * Derives media secrets from the attachment digest with the account backup key and encodes the
     * resulting id as URL-safe Base64 with padding. Each call derives the backup key from the
     * master key again.
     */
    private String buildMediaName(AttachmentRecord record) {
        byte[] dataHash =  record.digest();
        BackupKey.KeyMaterial extKey = getBackupKey().deriveMediaSecrets(dataHash);
        return Base64.getUrlEncoder().encodeToString(extKey.id());
    }

    Backup.Quote.Builder createQuoteBuilder(QuoteRecord record) {
        Backup.Quote.Builder answer = Backup.Quote.newBuilder()
                .setText(record.body());
        // add body ranges
        for(BodyRange br: record.mentions()) {
            // Quote mentions use the same conversion as message body ranges.
            answer.addBodyRanges(createBodyRange(br));
        }
        // figure out which message is being quoted (author, data)
        MessageKey quotedMessageKey = record.quotedMessageKey();
        // A quote may outlive its target message; when the key or message is gone, the quote is
        // still returned with text and ranges but no target timestamp or author.
        if (quotedMessageKey == null) {
            LOG.info("quote has no reference (anymore)");
        } else {
            MessageDbRecord quotedMessage = sqliteStorageBean.getMessageData().findByKey(quotedMessageKey);
            if (quotedMessage == null) {
                LOG.info("quoted message doesn't exist (anymore)");
            } else {
                answer.setTargetSentTimestamp(quotedMessage.dateSent());
                // Same as for chat items: the quoted message's sender must resolve to a stored
                // user.
                UserDbRecord sender = sqliteStorageBean.getUserData().findByKey(quotedMessage.senderKey());
                Long authorId = keyRecipientMap.get(sender.recipientKey());
                // The author is set only when the sender was registered as a recipient; otherwise
                // it stays unset without a log entry.
                if (authorId != null) {
                    answer.setAuthorId(authorId);
                }
            }
        }
        return answer;
    }

    Backup.Reaction.Builder createReactionBuilder(ReactionRecord record) {
        RecipientKey author = record.recipientKey();
        // Reaction authors are looked up by recipient key; an unknown author is logged as severe,
        // but the reaction is still returned without an author id.
        Long authorId = keyRecipientMap.get(author);
        Backup.Reaction.Builder builder = Backup.Reaction.newBuilder()
                .setEmoji(record.emoji())
                .setSentTimestamp(record.dateSent())
                .setReceivedTimestamp(record.dateReceived());
        if (authorId != null) {
            builder.setAuthorId(authorId);
        } else {
            LOG.severe("Unknown reaction author: " + record);
        }

        return builder;
    }

    Backup.Text.Builder createTextBuilder(String text, List<BodyRange> bodyRanges) {
        Backup.Text.Builder textBuilder = Backup.Text.newBuilder();
        textBuilder.setBody(text);
        // Ranges are converted and appended in list order, so the backup keeps the stored
        // ordering.
        bodyRanges.stream().map(br -> createBodyRange(br)).forEach(br -> textBuilder.addBodyRanges(br));
        return textBuilder;
    }

    /**
     * A range is either a mention or a style, never both: mentions get an ACI and no style, and
     * non-mentions get a style and no ACI.
     */
    Backup.BodyRange.Builder createBodyRange(BodyRange bodyRange) {
        Backup.BodyRange.Builder builder = Backup.BodyRange.newBuilder();
        builder.setStart(bodyRange.start());
        builder.setLength(bodyRange.length());
        if (bodyRange.isMention()) {
            // The mention ACI is stored as a UUID string; UUID.fromString throws
            // IllegalArgumentException for a malformed one, which fails the whole message.
            byte[] aciBytes = UUIDUtil.toByteArray(UUID.fromString(bodyRange.mentionAci()));
            builder.setMentionAci(ByteString.copyFrom(aciBytes));
        } else {
            // The switch has no default, so a style constant not listed here leaves the style
            // unset.
            switch(bodyRange.style()) {
                case NONE -> builder.setStyle(Backup.BodyRange.Style.NONE);
                case BOLD -> builder.setStyle(Backup.BodyRange.Style.BOLD);
                case ITALIC -> builder.setStyle(Backup.BodyRange.Style.ITALIC);
                case SPOILER -> builder.setStyle(Backup.BodyRange.Style.SPOILER);
                case STRIKETHROUGH -> builder.setStyle(Backup.BodyRange.Style.STRIKETHROUGH);
                case MONOSPACE -> builder.setStyle(Backup.BodyRange.Style.MONOSPACE);
            }
        }
        return builder;
    }

    /**
     * Checks that the account holds a non-empty master key before deriving the backup key; null
     * and zero-length keys are rejected with IllegalArgumentException, and any other length is
     * handed to MasterKey.
     */
    private BackupKey getBackupKey() {
        byte[] mkb = sqliteStorageBean.account().getMasterKey();
        if (mkb == null) {
            throw new IllegalArgumentException("No masterkey in this account");
        }
        if (mkb.length < 1) {
            throw new IllegalArgumentException("Empty masterkey");
        }

        MasterKey masterKey = new MasterKey(mkb);
        BackupKey backupKey = masterKey.deriveBackupKey();
        // Logged on every derivation, which happens once for each attachment converted.
        LOG.info("We were asked to provide a backupkey from masterkey, all good");
        return backupKey;

    }


}
