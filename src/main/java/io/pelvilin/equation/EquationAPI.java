package io.pelvilin.equation;

import io.pelvilin.clientdata.attachment.AttachmentRecord;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.channel.ChannelRecord;
import io.pelvilin.clientdata.distributionlist.DistributionListDbRecord;
import io.pelvilin.clientdata.draft.DraftRecord;
import io.pelvilin.clientdata.draft.UpdateDraftRequest;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.keyvalue.UsernameLink;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.message.ReceiptDbRecord;
import io.pelvilin.clientdata.reaction.ReactionRecord;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.search.SearchMessageRecord;
import io.pelvilin.clientdata.sticker.StickerPackRecord;
import io.pelvilin.clientdata.sticker.StickerRecord;
import io.pelvilin.equation.backup.BackupStatus;
import io.pelvilin.equation.call.CallRecord;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.Account;
import io.pelvilin.equation.model.Attachment;
import io.pelvilin.equation.model.Call;
import io.pelvilin.equation.model.FullQuoteRecord;
import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.model.SendStickerRequest;
import io.pelvilin.equation.model.Story;
import io.pelvilin.equation.provision.ProvisioningClient;
import io.pelvilin.equation.user.UserRecord;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.signal.libsignal.metadata.certificate.InvalidCertificateException;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.InvalidRegistrationIdException;
import org.signal.libsignal.protocol.NoSessionException;
import org.signal.libsignal.usernames.Username;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.whispersystems.signalservice.api.crypto.UntrustedIdentityException;
import org.whispersystems.signalservice.api.push.ServiceId;

/**
 * Entry point for the client. Calls must follow an order: initialize() first, then
 * setMessageListener() once, then optionally addNetworkListener(), and only then startListening().
 * A missing lookup is reported in different ways. getChannelByKey and getChannelByRecipientKey
 * return null, getQuoteByMessageKey returns null, and getDraftForChannel returns an empty
 * Optional. The send methods block until the message is sent and return the sent timestamp.
 */
public interface EquationAPI {

    /**
     * Call this first
     * @return true when client has been configured locally, otherwise false
     */
    boolean initialize();

    /**
     * Before this is called, {@link EquationAPI#setMessageListener(MessagingClient)} should be called once
     * and addNetworkListener may be called to be notified about progress of network connection.
     */
    default void startListening() {}

    /**
     * Run this to check if the client has already been provisioned.
     *
     * @return true when provisioned, otherwise false
     */
    boolean isProvisioned();
    
    /**
     * @return data for the currently provisioned self
     */
    UserRecord getSelf();
    
    /**
     * Provision.
     *
     * @param e164 The phone number to set up.
     * @param password The password to use.
     * @param verify finish the sms-verification process
     */
    void createAccount(String e164, String password, boolean useVoice, boolean verify, Path fileStorageDir) throws IOException;

    /**
     * @return data for the current account
     */
    Account getAccount();

    /**
     * @return list of all user records
     */
    List<UserRecord> getAllUsers();
    
    /**
     * @param recipientKey for the user
     * @return user record for the given recipient key
     */
    UserRecord getUserByRecipientKey(RecipientKey recipientKey);

    /**
     * Initiate search for username.
     *
     * @param name name to search for
     */
    String searchByUsername(String name);

    /**
     * @return all group records
     */
    List<GroupRecord> getAllGroups();
    
    /**
     * @param recipientKey for the group
     * @return group record for the given recipient key
     */
    GroupRecord getGroupRecordByRecipientKey(RecipientKey recipientKey);
    
    /**
     * @return all channel records
     */
    List<ChannelRecord> getAllChannels();

    /**
     * @param channelKey key for the channel
     * @return found channel or null
     */
    ChannelRecord getChannelByKey(ChannelKey channelKey);

    /**
     * @param recipientKey recipient key associated with the channel
     * @return found channel record or null
     * @deprecated scheduled for removal
     */
    @Deprecated(forRemoval = true)
    default ChannelRecord getChannelForRecipientKey(RecipientKey recipientKey) {
        // The default always returns null unless an implementation overrides it. Callers cannot
        // tell that apart from "not found". getChannelByRecipientKey takes the same argument and
        // is the replacement.
        return null;
    }

    /**
     * @param recipientKey key associated with channel
     * @return found channel record or null
     */
    ChannelRecord getChannelByRecipientKey(RecipientKey recipientKey);

    /**
     * Run a query for any channels that include the query string
     *
     * @param query string to search for
     * @param offset for paging, starting from 0 for the first page
     * @param limit the maximum number of results, e.g. 50 for a page size of 50
     * @return matching channels
     */
    List<ChannelRecord> searchChannels(String query, int offset, int limit);

    /**
     * @param channelKey key of a channel
     * @return messages for the given channel
     */
    List<MessageRecord> getMessagesForRecipientKey(RecipientKey channelKey);

    /**
     * @param channelKey key of a channel
     * @param messageTimestamp timestamp of the last message retrieved
     * @param limit maximum number of messages
     * @return messages for the given channel
     */
    List<MessageRecord> getMessagesForRecipientKey(RecipientKey channelKey,
            long messageTimestamp, int limit);

    /**
     * This will retrieve the history, including full body text and
     * attachments for a single message.
     *
     * @param messageKey key of the message
     * @return edit history for a message
     */
    default List<MessageRecord> getMessageHistory(MessageKey messageKey) {
        // The default returns an empty immutable list. An empty result can mean "no edits" or
        // "history not provided by this implementation". Callers must not try to add to the
        // returned list.
        return List.of();
    }
    
    /**
     * @param searchTerm to search for
     * @return all search results for the given search term
     */
    List<SearchMessageRecord> searchMessages(String searchTerm);
    
    /**
     * @param searchterm to search for
     * @param recipientKey one of user, group or channel, if null, the results would be the same as {@link EquationAPI#searchMessages(String)}
     * @return search results constrained by the recipient
     */
    List<SearchMessageRecord> searchMessagesByRecipientKey(String searchterm, RecipientKey recipientKey);

    /**
     * Retrieve a quote from a MessageKey.
     *
     * @param messageKey Message key to find the quote for.
     * @return A full quote record, or null if none is found
     */
    FullQuoteRecord getQuoteByMessageKey(MessageKey messageKey);
    
    /**
     * Retrieve the reactions by a MessageKey.
     *
     * @param messageKey Message key to find the reactions for.
     * @return Reaction records for the message, or an empty list if none are found
     */
    List<ReactionRecord> getReactionsByMessageKey(MessageKey messageKey);

    /**
     * @param messageKey the message key
     * @return receipts for the given message
     */
    default List<ReceiptDbRecord> getReceiptsByMessageKey(MessageKey messageKey) {
        // The default returns an empty immutable list, the same as a message with no receipts.
        return List.of();
    }

    /**
     * @param messageKey the message key
     * @return attachments for the message
     */
    List<AttachmentRecord> getAttachmentsByMessageKey(MessageKey messageKey);

    /**
     * All sticker packs available on this account.
     *
     * @return sticker packs for this account
     */
    Map<StickerPackRecord, List<StickerRecord>> getStickerPacks();

    /**
     * @param channelKey the channel
     * @return draft for a channel.  empty if no draft exists.
     */
    Optional<DraftRecord> getDraftForChannel(ChannelKey channelKey);

    /**
     * @return all stories
     */
    default List<Story> getStories() {
        // The default returns an empty immutable list. An implementation that does not override
        // this reports no stories, even if sendStory was called.
        return List.of();
    }

    /**
     * Starts the device provisioning process.
     *
     * @param provisionListener
     */
    void startProvisioning(ProvisioningClient provisionListener);

    /**
     * Store a reaction.
     *
     * @param reactionRecord
     */
    void storeReactionRecord(ReactionRecord reactionRecord);

    /**
     * Tell Signal Services not to send push notifications for previous messages.
     * Also sets local unread count 0.
     *
     * @param channelKey
     * @param readUntil   One past last message read. Messages where received ts
     *                    earlier than this one will be marked as read
     */
    void clientRead(ChannelKey channelKey, long readUntil);

    /**
     * @param uuid
     * @param profileKey
     */
    void retrieveUserByUuidAndProfileKey(UUID uuid, byte[] profileKey);
    
    /**
     * Retrieve a user record from Signal servers.
     *
     * @param userRecord
     */
    default void retrieveUserByUuidAndProfileKey(UserRecord userRecord) {
        
    }

    /**
     * Delete a message
     *
     * @param messageKey   the database identifier for the message
     * @param deleteGlobal whether for all parties or not
     */
    void deleteMessage(MessageKey messageKey, boolean deleteGlobal);

    /**
     * Clear the draft for this channel
     *
     * @param channelKey the channel
     */
    void clearDraft(ChannelKey channelKey);

    /**
     * @param channelKey the channel
     * @param draft      to update
     */
    void updateDraft(ChannelKey channelKey, UpdateDraftRequest draft);

    /**
     * update Nick Info
     *
     * @param serviceId
     * @param given
     * @param last
     * @param note
     * @return true
     */
    default boolean updateNickInfo(ServiceId serviceId, String given, String last, String note) {
        // The default does nothing and always returns true. A true result only confirms that the
        // update was stored when an implementation overrides this method.
        return true;
    }

    /**
     * @param recipientKey
     * @param muteUntil
     * @return true on success
     */
    default boolean updateMuteUntil(RecipientKey recipientKey, long muteUntil) {
        // The default ignores muteUntil and always returns true. Only an overriding implementation
        // makes the result mean that the mute time was stored.
        return true;
    }

    /**
     * Update group recipient record
     *
     * @param title
     * @param description
     * @param avatarBytes
     * @param group
     */
    default void updateGroupTitleAndDescription(String title, String description, byte[] avatarBytes,
            GroupRecord group) {

    }

    /**
     * Update profile
     *
     * @param name
     * @param about null = don't change, "" = make empty
     * @param hasAvatar
     * @param avatar optional avatar path
     */
    default void updateMyProfile(String name, String about, boolean hasAvatar, Optional<Path> avatar) {

    }

    /**
     * Submit captcha
     *
     * @param token captcha result from challenge solver
     */
    default void submitCaptchaAndResend(String token) {
    }

    /**
     * Send a message to a group recipient.
     * This method will block until the message was sent.
     *
     * @param recipientKey
     * @param message
     * @param attachments multimedia content for the message
     * @return the timestamp of when the message was sent
     * @throws InvalidKeyException
     */
    long sendGroupMessage(RecipientKey recipientKey,
            Message message,
            List<Attachment> attachments) throws IOException, InvalidCertificateException, InvalidInputException, UntrustedIdentityException, NoSessionException, InvalidKeyException, InvalidRegistrationIdException;

    /**
     * Send a message to a user recipient.
     * This method will block until the message was sent.
     *
     * @param recipientKey
     * @param message
     * @param quoteTimestamp
     * @param attachments    multimedia content for the message
     * @return timestamp of when the message was sent
     */
    long sendMessage(RecipientKey recipientKey,
            Message message,
            long quoteTimestamp,
            List<Attachment> attachments) throws IOException;

    /**
     * Send a reaction message
     * This method will block until the message was sent.
     *
     * @param recipientKey unique ID of this recipient
     * @param emoji
     * @param targetAuthorKey
     * @param targetMessageKey
     * @param remove true if you want to remove this emote from the message
     * @throws IOException
     */
    void sendReaction(RecipientKey recipientKey,
            RecipientKey targetAuthorKey, String emoji,
            MessageKey targetMessageKey, boolean remove) throws IOException;

    /**
     * Send a reaction message
     * This method will block until the message was sent.
     *
     * @param group
     * @param targetAuthorKey
     * @param emoji
     * @param targetMessageKey
     * @param remove true if you want to remove this emote from the message
     * @return timestamp of when the message was sent
     * @throws IOException
     * @throws org.signal.libsignal.protocol.InvalidKeyException
     */
    long sendGroupReaction(GroupRecord group,
            RecipientKey targetAuthorKey, String emoji,
            MessageKey targetMessageKey, boolean remove) throws IOException, 
            InvalidCertificateException, InvalidInputException, UntrustedIdentityException, NoSessionException, InvalidKeyException, InvalidRegistrationIdException;

    /**
     * Sets disappearingMessageExpiration timer to the given conversation. 0 seconds means "off"
     *
     * @param recipientKey for the user or group
     * @param seconds duration for message expiration, 0 = off
     * @return Message record for the created message or null if none
     */
    MessageRecord sendExpireTimerMessage(RecipientKey recipientKey, int seconds);

    /**
     * Send a sticker message.
     *
     * @param recipientKey unique ID of this recipient
     * @param request All the details of the message to send, including the ID of the sticker
     * @return The timestamp of the sent message
     * @throws IOException
     * @throws org.signal.libsignal.protocol.InvalidKeyException
     */
    long sendStickerMessage(RecipientKey recipientKey, SendStickerRequest request) throws IOException, 
            InvalidCertificateException, InvalidInputException, UntrustedIdentityException, NoSessionException, InvalidKeyException, InvalidRegistrationIdException;

    /**
     * Send a story
     *
     * @param story
     */
    default void sendStory(Story story) {

    }

    /**
     * @param title 
     * @param recipientKeys
     * @return the created distribution list
     */
    DistributionListDbRecord createDistributionList(String title, Set<RecipientKey> recipientKeys);

    /**
     * @param nickname username to reserve
     * @return the reserved username
     */
    Username reserveUsername(String nickname);

    /**
     * Confirm possession of reserved username
     *
     * @param username
     * @return true when confirmed, otherwise false
     */
    boolean confirmReservation(Username username);

    /**
     * Update the username link
     *
     * @param link 
     */
    public void updateUsernameLink(UsernameLink link);

    /**
     * Export a cloud backup
     *
     * @param callBack
     */
    public void exportCloudBackup(BackupStatus callBack);

    /**
     * Export a backup file
     *
     * @param callBack
     * @param outputFile
     */
    public void exportFileBackup(BackupStatus callBack, Path outputFile);

    /**
     * @return all call log records
     */
    List<CallRecord> getAllCalls();

    /**
     * Uses the direction and to/from of the {@code call} param to determine
     * the appropriate message to send.
     *
     * @param call the Call object that represents the action needed
     */
    public void sendCallHangupMessage(Call call);

    /**
     * Works on a Call that has already been obtained, for example from startOutgoingCall.
     * enableVideo false turns video off for that call.
     */
    public void enableVideoCall(Call call, boolean enableVideo);

    /**
     * The returned Call is the handle that enableVideoCall, hangupCall and sendCallHangupMessage
     * take later. isVideo decides whether the call starts as a video call.
     */
    public Call startOutgoingCall(RecipientKey recipientKey, boolean isVideo);

    /**
     * Takes no Call argument, the same as ignoreCall. The implementation decides which pending
     * incoming call is accepted.
     */
    public void acceptCall();

    /**
     * Takes the same Call handle as sendCallHangupMessage. Callers pick between the two; this
     * interface does not say that one calls the other.
     */
    public void hangupCall(Call call);

    /**
     * Only used for incoming calls
     */
    public void ignoreCall();

    /**
     * When a handler is set, it will be notified of any serious error, e.g. causing logout.
     * If it returns true, a restart will be called automatically.
     *
     * @param onFatalErrorHandler
     */
    void setOnFatalError(Supplier<Boolean> onFatalErrorHandler);

    /**
     * When a handler is set, it will be notified when a restart is requested
     * @param onRestartRequest
     */
    void setOnRestartRequest(Consumer<String> onRestartRequest);

    /**
     * Set the listener for incoming messages and events
     * @param messageListener
     */
    void setMessageListener(MessagingClient messageListener);

    /**
     * All listeners will be notified when the state of the network change.
     * @param listener
     * @return true if the listener was added, otherwise false
     */
    boolean addNetworkListener(Consumer<Boolean> listener);

}
