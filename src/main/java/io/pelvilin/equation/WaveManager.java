/*
 * Ties the local database, the service clients and the helper managers into one client. It turns
 * incoming envelopes into stored records and stores what it sends the same way. initialize must
 * run first: it builds the store and the local helpers, while connect builds the service-facing
 * parts, and only when an ACI is stored. Until then those fields stay null, and storeAccount fills
 * them. A daemon receiver thread polls the service and feeds processEnvelope. Each outgoing
 * message goes through send, which delivers it to every recipient ACI and then stores it through
 * the content processor as if it had arrived.
 */
package io.pelvilin.equation;

import com.gluonhq.snl.NetworkAPI;
import com.google.protobuf.ByteString;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.attachment.AttachmentRecord;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.channel.ChannelRecord;
import io.pelvilin.clientdata.distributionlist.DistributionListDbRecord;
import io.pelvilin.clientdata.draft.DraftRecord;
import io.pelvilin.clientdata.draft.UpdateDraftRequest;
import io.pelvilin.clientdata.group.GroupKey;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.keyvalue.KeyValueData;
import io.pelvilin.clientdata.keyvalue.UsernameLink;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.InfoMessage;
import io.pelvilin.clientdata.message.InsertMessageRequest;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.message.ReceiptDbRecord;
import io.pelvilin.clientdata.quote.QuoteRecord;
import io.pelvilin.clientdata.reaction.ReactionKey;
import io.pelvilin.clientdata.reaction.ReactionRecord;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.search.SearchMessageRecord;
import io.pelvilin.clientdata.sticker.StickerPackKey;
import io.pelvilin.clientdata.sticker.StickerPackRecord;
import io.pelvilin.clientdata.sticker.StickerRecord;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.equation.backup.BackupExporter;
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
import io.pelvilin.equation.provision.ProvisioningClient;
import io.pelvilin.equation.user.UserRecord;
import io.pelvilin.equation.user.UserService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.signal.libsignal.protocol.IdentityKeyPair;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.usernames.BaseUsernameException;
import org.signal.libsignal.usernames.Username;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.VerificationFailedException;
import org.signal.libsignal.zkgroup.groups.ClientZkGroupCipher;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;
import org.signal.libsignal.zkgroup.profiles.ProfileKey;
import org.signal.storageservice.protos.groups.local.DecryptedGroup;
import org.signal.storageservice.protos.groups.local.DecryptedGroupChange;
import org.signal.storageservice.protos.groups.local.DecryptedString;
import org.whispersystems.signalservice.api.InvalidMessageStructureException;
import org.whispersystems.signalservice.api.SignalServiceAccountManager;
import org.whispersystems.signalservice.api.SignalServiceMessageSender;
import org.whispersystems.signalservice.api.kbs.MasterKey;
import org.whispersystems.signalservice.api.messages.SignalServiceAttachmentPointer;
import org.whispersystems.signalservice.api.messages.multidevice.SignalServiceSyncMessage;
import org.whispersystems.signalservice.api.profiles.SignalServiceProfile;
import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.api.storage.SignalAccountRecord;
import org.whispersystems.signalservice.api.storage.SignalContactRecord;
import org.whispersystems.signalservice.api.storage.SignalStorageManifest;
import org.whispersystems.signalservice.api.storage.SignalStorageRecord;
import org.whispersystems.signalservice.api.storage.StorageId;
import org.whispersystems.signalservice.api.storage.StorageKey;
import org.whispersystems.signalservice.api.util.AttachmentPointerUtil;
import org.whispersystems.signalservice.api.util.UuidUtil;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.Content;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.DataMessage;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.Envelope;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.GroupContextV2;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.ReceiptMessage;
import org.whispersystems.signalservice.internal.storage.protos.ContactRecord;

/**
 * The client: keeps the local store, talks to the service and hands what arrives to the listener.
 * The data directory is the system property equation.data.dir (default ~/.equation).
 */
public class WaveManager implements EquationAPI {

    private static final Logger LOG = Logger.getLogger(WaveManager.class.getName());

    /**
     * The root for downloaded attachments, sticker images and avatars, created by initialize.
     */
    public final Path SIGNAL_FX_ATTACHMENT_DIR;
    SignalServiceAccountManager accountManager;
    /**
     * After connect this is the same instance as accountManager.
     */
    SignalServiceAccountManager legacyAccountManager;
    public SignalServiceMessageSender sender;
    /**
     * Derived from the stored master key in connect. Every storage-service read and write here
     * uses it.
     */
    StorageKey storageKey;
    /**
     * Stays 1 until connect reads device_id. processEnvelope compares against it to skip envelopes
     * from this same device.
     */
    int localDeviceId = 1;
    final ExecutorService dbExecutorService = Executors.newSingleThreadExecutor();
    /**
     * Null until setMessageListener runs, so callers check it before use.
     */
    MessagingClient messageListener;

    private final Path dataDir;
    SqliteStorageBean storageBean;
    private WaveStore waveStore;
    private UserService userService;
    private final GroupManager groupManager = new GroupManager();
    private WaveCallManager waveCallManager;
    private MessageCollector messageCollector;
    MessageContentProcessor contentProcessor;
    ProfileManager profileManager;
    StorageManager storageManager;
    BackupExporter backupExporter;
    /**
     * Copy-on-write, so the receiver thread can iterate while other threads add listeners.
     */
    private final List<Consumer<Boolean>> networkListeners = new CopyOnWriteArrayList<>();
    private Supplier<Boolean> onFatalError;
    private Consumer<String> onRestartRequest;
    /**
     * The loop runs only while this field points at its own thread, so clearing it is enough to
     * stop it. volatile makes the change visible to that thread.
     */
    private volatile Thread receiver;

    public WaveManager() {
        // Falls back to .equation under user.home when the property is unset.
        this(Path.of(System.getProperty("equation.data.dir", System.getProperty("user.home") + "/.equation")));
    }

    public WaveManager(Path dataDir) {
        this.dataDir = dataDir;
        this.SIGNAL_FX_ATTACHMENT_DIR = dataDir.resolve("attachments");
    }

    @Override
    public boolean initialize() {
        // A failure to create the directory aborts initialization with an unchecked exception.
        try {
            Files.createDirectories(SIGNAL_FX_ATTACHMENT_DIR);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Order matters: the helpers below take storageBean, and WaveCallManager and
        // MessageContentProcessor take this and reach storageBean through it.
        storageBean = new SqliteStorageBean(dataDir.resolve("equation.db"));
        waveStore = new WaveStore(storageBean);
        userService = new UserService(storageBean);
        waveCallManager = new WaveCallManager(this);
        messageCollector = new MessageCollector(storageBean);
        contentProcessor = new MessageContentProcessor(storageBean, this);
        // The result reports whether an account was found. Only then are the network clients
        // built.
        boolean provisioned = isProvisioned();
        if (provisioned) {
            connect();
        }
        return provisioned;
    }

    /** Creates the service clients and the parts that need them, for the stored account. */
    private void connect() {
        KeyValueData account = storageBean.account();
        ServiceId.ACI aci = self();
        // Defaults to 1 when no device_id was stored, narrowed from long to int.
        localDeviceId = (int) account.getLong("device_id", 1);
        // Service calls use the stored e164, password and device id.
        accountManager = new SignalServiceAccountManager(aci, account.getString("e164"), account.getString("password"), localDeviceId);
        legacyAccountManager = accountManager;
        sender = new SignalServiceMessageSender(accountManager.getSocket(), aci, localDeviceId);
        // Derived from the saved master key, so setMasterKey must come before connect, as it does
        // in storeAccount.
        storageKey = new MasterKey(account.getMasterKey()).deriveStorageServiceKey();
        // These helpers take this, so they are built after the fields above are set.
        profileManager = new ProfileManager(this, storageBean);
        storageManager = new StorageManager(this);
        backupExporter = new BackupExporter(this, storageBean, new NetworkAPI(aci));
    }

    @Override
    public boolean isProvisioned() {
        // The stored ACI marks provisioning. storeAccount writes it after all other account data.
        return storageBean.account().getString("aci") != null;
    }

    public ServiceId.ACI self() {
        // Gives null before provisioning, since no ACI is stored.
        return ServiceId.ACI.parseOrNull(storageBean.account().getString("aci"));
    }

    @Override
    public UserRecord getSelf() {
        // When no self user is set, null is passed to toUserRecord.
        return userService.toUserRecord(storageBean.getUserCache().getSelf());
    }

    @Override
    public void createAccount(String e164, String password, boolean useVoice, boolean verify, Path fileStorageDir) throws IOException {
        // Works in two steps: a call without verify only requests a code, by voice when useVoice
        // is set. A later call with verify registers and stores the account as device 1.
        if (!verify) {
            SignalServiceAccountManager.requestVerificationCode(e164, useVoice);
            return;
        }
        storeAccount(SignalServiceAccountManager.register(e164, password), e164, password, 1);
    }

    /** Stores a new account with fresh keys, and publishes its identity key and storage manifest. */
    private void storeAccount(ServiceId.ACI aci, String e164, String password, int deviceId) throws IOException {
        // One SecureRandom feeds the profile key, the master key and the storage record id.
        SecureRandom random = new SecureRandom();
        // A random 32-byte profile key, kept both in the account store and on the self user's row.
        byte[] profileKey = new byte[32];
        random.nextBytes(profileKey);
        IdentityKeyPair identityKeyPair = IdentityKeyPair.generate();
        KeyValueData account = storageBean.account();
        account.putString("e164", e164);
        account.putString("password", password);
        account.putLong("device_id", deviceId);
        account.setMasterKey(MasterKey.createNew(random).serialize());
        account.putBlob("profile_key", profileKey);
        account.putBlob("identity_key_pair", identityKeyPair.serialize());
        // Creates the self user with its recipient, marks it as self, then creates a channel for
        // self's recipient.
        UserKey selfKey = storageBean.getUserData().create(aci, e164);
        storageBean.getUserData().setProfileKey(selfKey, profileKey);
        storageBean.getUserCache().setSelf(selfKey);
        storageBean.getChannelData().create(storageBean.getUserData().findByKey(selfKey).recipientKey());
        // The ACI is written last, so a failure before this point leaves isProvisioned false.
        account.putString("aci", aci.toString());
        // connect must run here, because the profile and storage calls below use accountManager
        // and storageKey.
        connect();
        // others fetch our identity key from the profile
        SignalServiceProfile profile = new SignalServiceProfile();
        // Only the public identity key is published, Base64-encoded. The key pair stays in the
        // account store.
        profile.setIdentityKey(Base64.getEncoder().encodeToString(identityKeyPair.getPublicKey().serialize()));
        accountManager.getSocket().setProfile(profile);
        // 16 random bytes become the storage id of the account record.
        byte[] rawId = new byte[16];
        random.nextBytes(rawId);
        SignalAccountRecord record = new SignalAccountRecord.Builder(rawId).setE164(e164).setProfileKey(profileKey).build();
        try {
            // The first manifest has version 1 and lists only the new account record's id.
            accountManager.writeStorageRecords(storageKey, new SignalStorageManifest(1, localDeviceId,
                    new ArrayList<>(List.of(record.getId()))), List.of(record.asStorageRecord()), List.of());
        } catch (InvalidKeyException e) {
            // Key errors reach the caller as IOException.
            throw new IOException(e);
        }
    }

    @Override
    public Account getAccount() {
        // A self user is required, since me is used without a check.
        KeyValueData account = storageBean.account();
        UserDbRecord me = storageBean.getUserCache().getSelf();
        byte[] entropy = account.getBlob("username_link_entropy");
        // A username link is built only when its entropy is stored, and the color defaults to 0.
        UsernameLink link = entropy == null ? null : new UsernameLink(entropy,
                account.getBlob("username_link_server_id"), (int) account.getLong("username_link_color", 0));
        return new Account(self(), account.getString("e164"), me.username(), link, storageBean.preference().getPreferences().storiesEnabled());
    }

    // ---- what the content processor, group, profile and storage parts call

    public InfoMessage createTimerInfoMessage(int duration, ServiceId.ACI author) {
        // The args are the seconds as text, then the author's name, or the ACI text if the user is
        // unknown. With no author there are only the seconds. For example, 3600 from a known
        // author gives ["3600", name].
        String seconds = Integer.toString(duration);
        return new InfoMessage(InfoMessage.Type.INFO_TIMER, author == null ? new String[]{seconds}
                : new String[]{seconds, userService.getUserByAci(author).map(UserRecord::name).orElse(author.toString())});
    }

    public MessageRecord getMessageRecordFromDb(MessageDbRecord record) {
        // Joins the stored message with its sender's UserRecord and its attachment rows.
        return new MessageRecord(record, userService.getUserByKey(record.senderKey()),
                storageBean.getAttachmentData().findByMessageKey(record.key()));
    }

    /** Downloads the attachment into the directory; null when that fails. */
    public Attachment processAttachment(SignalServiceAttachmentPointer pointer, Path destinationDir) {
        try {
            // Creates the destination directory on demand.
            Files.createDirectories(destinationDir);
            // Falls back to the remote v3 id as the file name when the pointer has none.
            String name = pointer.getFileName() != null ? pointer.getFileName() : pointer.getRemoteId().getV3();
            Path path = destinationDir.resolve(name);
            sender.getSocket().retrieveAttachment(pointer, path.toFile());
            return new Attachment(path, pointer.getContentType());
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "Attachment download failed", e);
            return null;
        }
    }

    /** Records the pack and the sticker, and adds the sticker image to the message. */
    public void processSticker(DataMessage.Sticker sticker, Message msg) throws InvalidMessageStructureException {
        byte[] packId = sticker.getPackId().toByteArray();
        // The pack row is added or found first, so the sticker row can point at its key.
        StickerPackKey packKey = storageBean.getStickerData().addPack(packId, sticker.getPackKey().toByteArray());
        SignalServiceAttachmentPointer pointer = AttachmentPointerUtil.createSignalAttachmentPointer(sticker.getData());
        // Images go under stickers/<hex pack id>, so all stickers of one pack share a directory.
        Attachment att = processAttachment(pointer, SIGNAL_FX_ATTACHMENT_DIR.resolve("stickers").resolve(HexFormat.of().formatHex(packId)));
        String location = att == null ? null : att.getPath().toAbsolutePath().toString();
        // The sticker row is added even when the download failed, with a null path.
        storageBean.getStickerData().addSticker(packKey, sticker.getStickerId(), sticker.getEmoji(), location);
        // The message gets the image only when the download worked.
        if (att != null) {
            msg.attachmentPointer(pointer, location);
        }
    }

    public void processIncomingReaction(DataMessage.Reaction reaction, RecipientKey senderKey, long timestamp) {
        // The target author is looked up by ACI or PNI. An unparseable author gives null, and the
        // reaction is dropped below.
        UserDbRecord author = storageBean.getUserData().getUserForServiceId(ServiceId.ACI.parseOrNull(reaction.getTargetAuthorAci()));
        // The target message is found by its author's recipient key plus the sent time the
        // reaction carries.
        MessageDbRecord target = author == null ? null : storageBean.getMessageData()
                .getByFromRecipientKeyAndDateSent(author.recipientKey(), reaction.getTargetSentTimestamp());
        if (target == null) {
            LOG.warning("Reaction for an unknown message");
            return;
        }
        // A removal deletes this sender's reaction on the message. Otherwise a new row keeps the
        // sent timestamp and the local receive time.
        if (reaction.getRemove()) {
            storageBean.getReactionData().removeReaction(target.key(), senderKey);
        } else {
            storageBean.getReactionData().addReaction(new ReactionRecord(new ReactionKey(), target.key(), senderKey,
                    reaction.getEmoji(), timestamp, System.currentTimeMillis()));
        }
        // The listener gets the target message again, now with the reaction change stored.
        if (messageListener != null) {
            messageListener.gotMessageRecord(getMessageRecordFromDb(target));
        }
    }

    /** Ties an edit to the message it replaces; a targetTimestamp of 0 is no edit. */
    public void handleEditedMessage(long targetTimestamp, InsertMessageRequest request) {
        // Returns at once for a plain message with no edit target.
        if (targetTimestamp == 0) {
            return;
        }
        // The sender must exist. The original is matched by the sender's recipient key and the
        // target time, and an edit with no match stays unlinked.
        UserDbRecord sender = storageBean.getUserData().findByKey(request.getSenderKey());
        MessageDbRecord original = storageBean.getMessageData().getByFromRecipientKeyAndDateSent(sender.recipientKey(), targetTimestamp);
        if (original != null) {
            request.setOriginalKey(original.key());
        }
    }

    public void checkUnreadMessagesForChannel(ChannelKey channelKey) {
        ChannelRecord channel = storageBean.getChannelData().findByKey(channelKey);
        // Recounts from the store and overwrites the stored count, so repeated calls give the same
        // result.
        int unread = storageBean.getMessageData().countUnread(channel.recipient().key(), channel.lastRead(),
                storageBean.getUserCache().getSelf().key());
        storageBean.getChannelData().setUnreadCount(channelKey, unread);
    }

    /** Copies the attachment's media to the backup archive once cloud backups are enabled. */
    public void backupAttachment(AttachmentRecord record) {
        // cloud_backup stays 0 until exportCloudBackup sets it to 1. A copy failure is only
        // logged.
        if (storageBean.account().getLong("cloud_backup", 0) == 0) {
            return;
        }
        try {
            backupExporter.copyMedia(record);
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "Copy of attachment media failed", e);
        }
    }

    public MessageCollector getMessageCollector() {
        return messageCollector;
    }

    public GroupManager getGroupManager() {
        return groupManager;
    }

    public Optional<GroupRecord> getGroupByMasterKey(byte[] masterKey) {
        return storageBean.getGroupData().findByMasterKey(masterKey);
    }

    /** Fetches the group's state from the service and stores it, with a channel for it. */
    public GroupRecord retrieveGroupFromMasterKeyBytes(byte[] masterKeyBytes) throws IOException, InvalidInputException, VerificationFailedException {
        GroupMasterKey masterKey = new GroupMasterKey(masterKeyBytes);
        // The group id comes from the master key's public params, so the group can be fetched
        // without a stored row.
        byte[] groupId = GroupSecretParams.deriveFromMasterKey(masterKey).getPublicParams().getGroupIdentifier().serialize();
        DecryptedGroup group = groupManager.decryptGroup(masterKey, sender.getSocket().getGroup(groupId));
        // Reuses the stored group when the master key is known, otherwise creates one. Either way
        // its fields are then overwritten with the fetched state.
        GroupKey key = getGroupByMasterKey(masterKeyBytes).map(GroupRecord::key)
                .orElseGet(() -> storageBean.getGroupData().create(masterKey));
        // Each member's ACI is built from the member's raw UUID bytes.
        List<ServiceId.ACI> members = group.getMembersList().stream()
                .map(m -> ServiceId.ACI.from(UuidUtil.fromByteString(m.getAciBytes()))).toList();
        storageBean.getGroupData().update(key, group.getTitle(), group.getDescription(), group.getRevision(), members,
                group.getDisappearingMessagesTimer().getDuration());
        GroupRecord record = storageBean.getGroupData().findByKey(key);
        // Every group fetched here ends up with a channel for its recipient.
        ensureChannel(record.recipient().key());
        return record;
    }

    private void ensureChannel(RecipientKey recipientKey) {
        // Creates a channel only when none exists, so repeated calls keep a single channel per
        // recipient.
        if (storageBean.getChannelData().findByRecipientKey(recipientKey) == null) {
            storageBean.getChannelData().create(recipientKey);
        }
    }

    public BodyRange.Style getStyleFromProto(int style) {
        // Maps the proto style number to the enum by position, so BodyRange.Style's constant order
        // must match the proto numbering. An out-of-range number throws
        // ArrayIndexOutOfBoundsException.
        return BodyRange.Style.values()[style];
    }

    /** Downloads an avatar from the service and keeps the file and its path with the user. */
    public void storeAvatar(String avatarPath, ProfileKey profileKey, RecipientKey recipientKey) throws InvalidInputException, IOException {
        // Saved as avatars/<recipient key>. Files.newOutputStream truncates any earlier file for
        // that recipient.
        Path dir = Files.createDirectories(SIGNAL_FX_ATTACHMENT_DIR.resolve("avatars"));
        Path file = dir.resolve(recipientKey.toString());
        try (var os = Files.newOutputStream(file)) {
            // Reads at most 10,000,000 bytes. Any failure, checked or not, is rethrown as
            // IOException.
            sender.getSocket().downloadFromCdn(os, 0, 0, avatarPath, 10_000_000, null, Map.of());
        } catch (Exception e) {
            throw new IOException(e);
        }
        // A user must already exist for recipientKey. The local file path and the CDN path are
        // stored together.
        UserDbRecord user = storageBean.getUserData().findByRecipientKey(recipientKey);
        storageBean.getUserData().setAvatarPath(user.key(), file.toString(), avatarPath);
    }

    /** Queues the sync message for the account's other devices. */
    public void sendSyncMessage(SignalServiceSyncMessage message) {
        try {
            // A send failure is only logged, and the caller is not told.
            sender.sendSyncMessage(message);
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "Sync message not sent", e);
        }
    }

    public WaveStore getWaveStore() {
        return waveStore;
    }

    public WaveCallManager getWaveCallManager() {
        return waveCallManager;
    }

    public UserService getUserService() {
        return userService;
    }

    // ---- receiving

    @Override
    public void setMessageListener(MessagingClient messageListener) {
        this.messageListener = messageListener;
        // The content processor gets the same listener, so both report to one client.
        contentProcessor.setMessagingClient(messageListener);
    }

    @Override
    public boolean addNetworkListener(Consumer<Boolean> listener) {
        return networkListeners.add(listener);
    }

    @Override
    public void setOnFatalError(Supplier<Boolean> onFatalErrorHandler) {
        this.onFatalError = onFatalErrorHandler;
    }

    @Override
    public void setOnRestartRequest(Consumer<String> onRestartRequest) {
        this.onRestartRequest = onRestartRequest;
    }

    @Override
    public void startListening() {
        // Each pass checks that the account exists, reports the connection once, processes waiting
        // envelopes and then sleeps 200 ms.
        receiver = new Thread(() -> {
            boolean connected = false;
            while (receiver == Thread.currentThread()) {
                try {
                    // An unknown account tells listeners false and ends the thread. A restart is
                    // requested only when the fatal-error handler returns true and a restart
                    // handler is set.
                    if (!sender.getSocket().accountExists()) {
                        networkListeners.forEach(l -> l.accept(false));
                        if (onFatalError != null && onFatalError.get() && onRestartRequest != null) {
                            onRestartRequest.accept("Account unknown to the service");
                        }
                        return;
                    }
                    // connected is never reset in this thread, so listeners hear true only after
                    // the first successful check.
                    if (!connected) {
                        connected = true;
                        networkListeners.forEach(l -> l.accept(true));
                    }
                    for (Envelope envelope : sender.getSocket().getMessages()) {
                        // Envelopes are handled in order on this thread. One that throws ends this
                        // pass's loop, and the error is logged before polling goes on.
                        processEnvelope(envelope);
                    }
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // An interrupt ends the thread.
                    return;
                } catch (Exception e) {
                    LOG.log(Level.SEVERE, "Receive failed", e);
                }
            }
        }, "receiver");
        // Daemon, so this thread alone does not keep the JVM running.
        receiver.setDaemon(true);
        receiver.start();
    }

    public void stopListening() {
        // The loop sees this at its next check, after the current pass and its sleep.
        receiver = null;
    }

    /** Resolves sender and channel of an envelope and hands its content on. */
    void processEnvelope(Envelope envelope) throws Exception {
        ServiceId.ACI aci = ServiceId.ACI.parseOrNull(envelope.getSourceServiceId());
        // Skips only envelopes sent from this very device. Other devices of the same account still
        // get through.
        if (aci.equals(self()) && envelope.getSourceDevice() == localDeviceId) {
            return;
        }
        Content content = Content.parseFrom(envelope.getContent());
        UserDbRecord sender = userFor(aci);
        // An edit carries its new DataMessage inside. For content with neither, getDataMessage
        // gives the empty default message, so hasGroupV2 is false.
        DataMessage dm = content.hasEditMessage() ? content.getEditMessage().getDataMessage() : content.getDataMessage();
        RecipientKey channelKey = sender.recipientKey();
        // A group message's channel is the group's recipient, and the group is fetched from the
        // service the first time its master key is seen. Otherwise the channel is the sender's own
        // recipient.
        if (dm.hasGroupV2()) {
            byte[] masterKey = dm.getGroupV2().getMasterKey().toByteArray();
            Optional<GroupRecord> group = getGroupByMasterKey(masterKey);
            channelKey = (group.isPresent() ? group.get() : retrieveGroupFromMasterKeyBytes(masterKey)).recipient().key();
        }
        ensureChannel(channelKey);
        RecipientRecord senderRecipient = storageBean.getRecipientData().findByKey(sender.recipientKey());
        RecipientRecord channel = storageBean.getRecipientData().findByKey(channelKey);
        // shouldIgnore sees the content and both recipient records before anything is dispatched.
        if (contentProcessor.shouldIgnore(content, senderRecipient, channel)) {
            return;
        }
        // Only the first matching content type is handled, in this order.
        if (content.hasDataMessage()) {
            contentProcessor.processDataMessage(envelope, dm, sender, channel);
        } else if (content.hasEditMessage()) {
            // Edits pass the target sent timestamp on so the new version can be tied to the
            // original.
            contentProcessor.processDataMessage(envelope, dm, sender, channel, content.getEditMessage().getTargetSentTimestamp());
        } else if (content.hasTypingMessage()) {
            contentProcessor.processTypingMessage(content.getTypingMessage(), sender.recipientKey(), channelKey);
        } else if (content.hasReceiptMessage()) {
            contentProcessor.processReceiptMessage(content.getReceiptMessage(), envelope.getServerTimestamp(), sender.recipientKey());
        } else if (content.hasCallMessage()) {
            // Call signalling is handed to the call manager with the sender's recipient key.
            waveCallManager.processCallMessage(content.getCallMessage(), sender.recipientKey());
        }
    }

    /** The stored user for the ACI, created when it is new. */
    private UserDbRecord userFor(ServiceId.ACI aci) {
        UserDbRecord user = storageBean.getUserData().findByAci(aci);
        // An unknown ACI is created as a user with no phone number, then read back.
        return user != null ? user : storageBean.getUserData().findByKey(storageBean.getUserData().create(aci, null));
    }

    // ---- reads

    @Override
    public List<UserRecord> getAllUsers() {
        return userService.getAllUsers();
    }

    @Override
    public UserRecord getUserByRecipientKey(RecipientKey recipientKey) {
        return userService.getUserByRecipientKey(recipientKey);
    }

    @Override
    public List<GroupRecord> getAllGroups() {
        return storageBean.getGroupData().findAll();
    }

    @Override
    public GroupRecord getGroupRecordByRecipientKey(RecipientKey recipientKey) {
        return storageBean.getGroupData().getGroupByRecipientKey(recipientKey);
    }

    @Override
    public List<ChannelRecord> getAllChannels() {
        return storageBean.getChannelData().findAll();
    }

    @Override
    public ChannelRecord getChannelByKey(ChannelKey channelKey) {
        return storageBean.getChannelData().findByKey(channelKey);
    }

    @Override
    public ChannelRecord getChannelByRecipientKey(RecipientKey recipientKey) {
        // Gives null when the recipient has no channel.
        ChannelKey key = storageBean.getChannelData().findByRecipientKey(recipientKey);
        return key == null ? null : getChannelByKey(key);
    }

    @Override
    public List<ChannelRecord> searchChannels(String query, int offset, int limit) {
        return storageBean.getChannelData().search(query, offset, limit);
    }

    @Override
    public List<MessageRecord> getMessagesForRecipientKey(RecipientKey channelKey) {
        return storageBean.getMessageData().getByToRecipientKey(channelKey).stream().map(this::getMessageRecordFromDb).toList();
    }

    @Override
    public List<MessageRecord> getMessagesForRecipientKey(RecipientKey channelKey, long messageTimestamp, int limit) {
        // Delegates to the message store with the timestamp and limit, then joins each message
        // with its sender and attachments.
        return storageBean.getMessageData().getByToRecipientKey(channelKey, messageTimestamp, limit).stream()
                .map(this::getMessageRecordFromDb).toList();
    }

    @Override
    public List<SearchMessageRecord> searchMessages(String searchTerm) {
        // Passes null as the recipient, where the per-recipient variant passes a key.
        return storageBean.getMessageData().search(searchTerm, null);
    }

    @Override
    public List<SearchMessageRecord> searchMessagesByRecipientKey(String searchterm, RecipientKey recipientKey) {
        return storageBean.getMessageData().search(searchterm, recipientKey);
    }

    @Override
    public FullQuoteRecord getQuoteByMessageKey(MessageKey messageKey) {
        QuoteRecord quote = storageBean.getQuoteData().findQuoteByMessageKey(messageKey);
        if (quote == null) {
            return null;
        }
        // A quote with no stored quoted message becomes a FullQuoteRecord holding the quote alone.
        MessageDbRecord quoted = quote.quotedMessageKey() == null ? null : storageBean.getMessageData().findByKey(quote.quotedMessageKey());
        return new FullQuoteRecord(quote, quoted == null ? null : getMessageRecordFromDb(quoted));
    }

    @Override
    public List<ReactionRecord> getReactionsByMessageKey(MessageKey messageKey) {
        return storageBean.getReactionData().findByMessageKey(messageKey);
    }

    @Override
    public List<ReceiptDbRecord> getReceiptsByMessageKey(MessageKey messageKey) {
        return storageBean.getReceiptData().findByMessageKey(messageKey);
    }

    @Override
    public List<MessageRecord> getMessageHistory(MessageKey messageKey) {
        // Each stored version comes back as a full record with sender and attachments.
        return storageBean.getMessageData().getHistory(messageKey).stream().map(this::getMessageRecordFromDb).toList();
    }

    @Override
    public List<AttachmentRecord> getAttachmentsByMessageKey(MessageKey messageKey) {
        return storageBean.getAttachmentData().findByMessageKey(messageKey);
    }

    @Override
    public Map<StickerPackRecord, List<StickerRecord>> getStickerPacks() {
        return storageBean.getStickerData().findAll();
    }

    @Override
    public Optional<DraftRecord> getDraftForChannel(ChannelKey channelKey) {
        return storageBean.getDraftData().find(channelKey);
    }

    @Override
    public void clearDraft(ChannelKey channelKey) {
        storageBean.getDraftData().clear(channelKey);
    }

    @Override
    public void updateDraft(ChannelKey channelKey, UpdateDraftRequest draft) {
        storageBean.getDraftData().update(channelKey, draft);
    }

    @Override
    public List<CallRecord> getAllCalls() {
        // Call history comes straight from the call log kept by the call manager.
        return waveCallManager.getAllCalls();
    }

    // ---- sending: each message goes to the service and is stored here as the receive side stores it

    private long send(RecipientKey recipientKey, DataMessage.Builder builder) throws IOException {
        // One timestamp serves the message, every copy sent and the stored record. Callers use it
        // to find the stored row again.
        long timestamp = System.currentTimeMillis();
        // Ensures a channel exists before the message is stored.
        ensureChannel(recipientKey);
        RecipientRecord recipient = storageBean.getRecipientData().findByKey(recipientKey);
        List<ServiceId.ACI> to;
        if (recipient.isGroup()) {
            GroupRecord group = getGroupRecordByRecipientKey(recipientKey);
            // Group messages carry the master key. The revision is raised to the stored one but
            // never lowered: a builder at 5 with stored 4 keeps 5, and 3 with stored 4 becomes 4.
            GroupContextV2.Builder context = builder.getGroupV2Builder().setMasterKey(ByteString.copyFrom(group.getMasterKey().serialize()));
            context.setRevision(Math.max(context.getRevision(), group.revision()));
            // Every member except self gets a copy. A group holding only self sends nothing but
            // still stores the message.
            to = group.members().stream().filter(m -> !m.equals(self())).toList();
        } else {
            // Direct messages go to the user behind the recipient.
            to = List.of(storageBean.getUserData().findByRecipientKey(recipientKey).aci());
        }
        DataMessage message = builder.setTimestamp(timestamp).build();
        for (ServiceId.ACI aci : to) {
            // Sends run one after another. An IOException stops the remaining sends and skips
            // storing.
            sender.sendContent(aci, timestamp, Content.newBuilder().setDataMessage(message).build());
        }
        // The stored copy goes through the receive path with a built envelope that holds only the
        // timestamp, self as sender and the recipient as channel.
        contentProcessor.processDataMessage(Envelope.newBuilder().setServerTimestamp(timestamp).build(), message,
                storageBean.getUserCache().getSelf(), recipient);
        return timestamp;
    }

    private SignalServiceProtos.AttachmentPointer upload(Path path, String contentType) throws IOException {
        // Reads the whole file into memory, uploads it and turns the result into a proto pointer.
        return AttachmentPointerUtil.createAttachmentPointer(sender.getSocket().uploadAttachment(Files.readAllBytes(path),
                contentType, path.getFileName().toString()));
    }

    @Override
    public long sendMessage(RecipientKey recipientKey, Message message, long quoteTimestamp, List<Attachment> attachments) throws IOException {
        DataMessage.Builder builder = DataMessage.newBuilder().setBody(message.getContent());
        // The quote is found by scanning the channel's messages for dateSent equal to
        // quoteTimestamp. No match means no quote, so 0 quotes nothing unless a stored message has
        // sent time 0.
        storageBean.getMessageData().getByToRecipientKey(recipientKey).stream().filter(m -> m.dateSent() == quoteTimestamp).findFirst()
                .ifPresent(quoted -> builder.setQuote(DataMessage.Quote.newBuilder().setId(quoteTimestamp).setText(quoted.body())
                        .setAuthorAci(userService.getUserByKey(quoted.senderKey()).aci().toString())));
        // Attachments upload in list order before sending, and any failure aborts the send.
        for (Attachment attachment : attachments) {
            builder.addAttachments(upload(attachment.getPath(), attachment.getContentType()));
        }
        return send(recipientKey, builder);
    }

    @Override
    public long sendGroupMessage(RecipientKey recipientKey, Message message, List<Attachment> attachments) throws IOException {
        // Same as sendMessage with quote timestamp 0. send itself sees that the recipient is a
        // group.
        return sendMessage(recipientKey, message, 0, attachments);
    }

    @Override
    public void sendReaction(RecipientKey recipientKey, RecipientKey targetAuthorKey, String emoji, MessageKey targetMessageKey, boolean remove) throws IOException {
        reaction(recipientKey, targetAuthorKey, emoji, targetMessageKey, remove);
    }

    private long reaction(RecipientKey recipientKey, RecipientKey targetAuthorKey, String emoji, MessageKey targetMessageKey, boolean remove) throws IOException {
        // The target is named by its author's ACI and its sent time, the two values
        // processIncomingReaction uses to find it.
        return send(recipientKey, DataMessage.newBuilder().setReaction(DataMessage.Reaction.newBuilder().setEmoji(emoji).setRemove(remove)
                .setTargetAuthorAci(getUserByRecipientKey(targetAuthorKey).aci().toString())
                .setTargetSentTimestamp(storageBean.getMessageData().findByKey(targetMessageKey).dateSent())));
    }

    @Override
    public long sendGroupReaction(GroupRecord group, RecipientKey targetAuthorKey, String emoji, MessageKey targetMessageKey, boolean remove) throws IOException {
        // The reaction goes to the group's recipient, so every other member receives it.
        return reaction(group.recipient().key(), targetAuthorKey, emoji, targetMessageKey, remove);
    }

    @Override
    public void storeReactionRecord(ReactionRecord reactionRecord) {
        // Stores the row locally only. Nothing is sent.
        storageBean.getReactionData().addReaction(reactionRecord);
    }

    @Override
    public MessageRecord sendExpireTimerMessage(RecipientKey recipientKey, int seconds) {
        try {
            // Sends the timer update, then reads the stored copy back by self's recipient key and
            // the returned timestamp. Gives null when sending fails.
            long timestamp = send(recipientKey, DataMessage.newBuilder().setFlags(DataMessage.Flags.EXPIRATION_TIMER_UPDATE_VALUE).setExpireTimer(seconds));
            return getMessageRecordFromDb(storageBean.getMessageData().getByFromRecipientKeyAndDateSent(
                    storageBean.getUserCache().getSelf().recipientKey(), timestamp));
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "Timer not sent", e);
            return null;
        }
    }

    @Override
    public long sendStickerMessage(RecipientKey recipientKey, SendStickerRequest request) throws IOException {
        // The sticker must already be stored, as processSticker stores them, because its file is
        // uploaded again. Packs match by content through Arrays.equals.
        StickerRecord sticker = storageBean.getStickerData().findAll().entrySet().stream()
                .filter(e -> Arrays.equals(e.getKey().packId(), request.packId())).flatMap(e -> e.getValue().stream())
                .filter(s -> s.stickerId() == request.stickerId()).findFirst().orElseThrow(() -> new IOException("Unknown sticker"));
        return send(recipientKey, DataMessage.newBuilder().setSticker(DataMessage.Sticker.newBuilder()
                .setPackId(ByteString.copyFrom(request.packId())).setPackKey(ByteString.copyFrom(request.packKey()))
                .setStickerId(request.stickerId()).setEmoji(request.emoji()).setData(upload(Path.of(sticker.path()), "image/webp"))));
    }

    @Override
    public void deleteMessage(MessageKey messageKey, boolean deleteGlobal) {
        // A global delete sends a delete naming the sent time to the message's receiver. The local
        // row is removed whether or not that send worked.
        MessageDbRecord message = storageBean.getMessageData().findByKey(messageKey);
        try {
            if (deleteGlobal) {
                send(message.receiverKey(), DataMessage.newBuilder().setDelete(DataMessage.Delete.newBuilder().setTargetSentTimestamp(message.dateSent())));
            }
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "Delete not sent", e);
        }
        storageBean.getMessageData().delete(messageKey);
    }

    /** Marks the channel read up to readUntil, starts the expire countdown and sends read receipts. */
    @Override
    public void clientRead(ChannelKey channelKey, long readUntil) {
        ChannelRecord channel = getChannelByKey(channelKey);
        UserKey self = storageBean.getUserCache().getSelf().key();
        long now = System.currentTimeMillis();
        Map<ServiceId.ACI, List<Long>> read = new HashMap<>();
        for (MessageDbRecord m : storageBean.getMessageData().getByToRecipientKey(channel.recipient().key())) {
            // Picks messages from others sent strictly between lastRead and readUntil. For
            // example, lastRead 100 and readUntil 200 include 150 but not 100 or 200.
            if (!m.senderKey().equals(self) && m.dateSent() > channel.lastRead() && m.dateSent() < readUntil) {
                // Sent times are grouped by sender ACI, so each sender gets a single read receipt.
                read.computeIfAbsent(userService.getUserByKey(m.senderKey()).aci(), k -> new ArrayList<>()).add(m.dateSent());
                // Starts the expire countdown now for each message read.
                storageBean.getMessageData().setExpireStarted(m.key(), now);
            }
        }
        // lastRead moves to readUntil before the unread count is recomputed.
        storageBean.getChannelData().updateLastRead(channelKey, readUntil);
        checkUnreadMessagesForChannel(channelKey);
        // Receipts go out after local state is updated. A failed receipt is logged and the others
        // are still sent.
        read.forEach((aci, timestamps) -> {
            try {
                sender.sendContent(aci, now, Content.newBuilder().setReceiptMessage(ReceiptMessage.newBuilder()
                        .setType(ReceiptMessage.Type.READ).addAllTimestamp(timestamps)).build());
            } catch (IOException e) {
                LOG.log(Level.SEVERE, "Read receipt not sent", e);
            }
        });
    }

    // ---- account operations

    @Override
    public void retrieveUserByUuidAndProfileKey(UUID uuid, byte[] profileKey) {
        ServiceId.ACI aci = ServiceId.ACI.from(uuid);
        // Creates the user first if the ACI is unknown.
        UserDbRecord user = userFor(aci);
        // join blocks until the profile has been fetched and stored.
        profileManager.retrieveAndStoreProfile(aci, profileKey, user.recipientKey()).join();
    }

    @Override
    public void retrieveUserByUuidAndProfileKey(UserRecord userRecord) {
        // Uses the profile key stored on the user's row.
        retrieveUserByUuidAndProfileKey(userRecord.aci().getRawUuid(), storageBean.getUserData().findByKey(userRecord.key()).profileKey());
    }

    /** Publishes this account's profile, keeping its identity key; self's user row takes the same values. */
    @Override
    public void updateMyProfile(String name, String about, boolean hasAvatar, Optional<Path> avatar) {
        try {
            // Starts from the currently published profile, so fields not set here, such as the
            // identity key, stay as they are.
            SignalServiceProfile profile = sender.getSocket().retrieveVersionedProfile(self(), null, Optional.empty()).get();
            profile.setName(name);
            // A null about keeps the current text. hasAvatar false removes the avatar, and true
            // with no path keeps the current one.
            if (about != null) {
                profile.setAbout(about);
            }
            if (!hasAvatar) {
                profile.setAvatar(null);
            } else if (avatar.isPresent()) {
                profile.setAvatar(sender.getSocket().uploadAvatar(Files.readAllBytes(avatar.get())));
            }
            sender.getSocket().setProfile(profile);
            // Updates self's local row from the same profile object and the stored profile key.
            storageBean.getUserData().storeProfile(self(), profile, storageBean.account().getBlob("profile_key"));
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Profile not updated", e);
        }
    }

    /** Writes the group's next revision to the service and sends the change to the members. */
    @Override
    public void updateGroupTitleAndDescription(String title, String description, byte[] avatarBytes, GroupRecord group) {
        try {
            GroupSecretParams params = GroupSecretParams.deriveFromMasterKey(group.getMasterKey());
            ClientZkGroupCipher cipher = new ClientZkGroupCipher(params);
            byte[] groupId = params.getPublicParams().getGroupIdentifier().serialize();
            // Fetches and decrypts the current state, then replaces the title and description.
            DecryptedGroup.Builder state = DecryptedGroup.parseFrom(cipher.decryptBlob(sender.getSocket().getGroup(groupId))).toBuilder()
                    .setTitle(title).setDescription(description);
            // The next revision is one past the fetched one. For example, fetched 7 writes 8 into
            // both the state and the change.
            int revision = state.getRevision() + 1;
            if (avatarBytes != null) {
                state.setAvatar(sender.getSocket().uploadAvatar(avatarBytes));
            }
            // The change names self as editor and records only the new title and description,
            // encrypted with the same group cipher.
            byte[] change = cipher.encryptBlob(DecryptedGroupChange.newBuilder().setEditorServiceIdBytes(ByteString.copyFrom(self().toByteArray()))
                    .setRevision(revision).setNewTitle(DecryptedString.newBuilder().setValue(title))
                    .setNewDescription(DecryptedString.newBuilder().setValue(description)).build().toByteArray());
            // The new state and the change are written together. The change then goes to the
            // members as a group message at that revision.
            sender.getSocket().putGroup(groupId, revision, cipher.encryptBlob(state.setRevision(revision).build().toByteArray()), change);
            send(group.recipient().key(), DataMessage.newBuilder().setGroupV2(GroupContextV2.newBuilder().setRevision(revision)
                    .setGroupChange(ByteString.copyFrom(change))));
        } catch (IOException | VerificationFailedException e) {
            LOG.log(Level.SEVERE, "Group not updated", e);
        }
    }

    /** The storage id of the user's contact record, which is added to the manifest when missing. */
    private StorageId contactStorageId(UserDbRecord user) throws IOException, InvalidKeyException {
        // orElseThrow fails with NoSuchElementException when the service holds no manifest. Every
        // record listed in the manifest is read to find a contact with this ACI.
        SignalStorageManifest manifest = accountManager.getStorageManifest(storageKey).orElseThrow();
        for (SignalStorageRecord record : accountManager.readStorageRecords(storageKey, manifest.getStorageIds())) {
            if (record.getContact().filter(c -> c.toProto().getAci().equals(user.aci().toString())).isPresent()) {
                return record.getId();
            }
        }
        // With no match, a random 16-byte contact id is added to the manifest's ids. The manifest
        // is then written at version + 1 together with the new contact record.
        byte[] raw = new byte[16];
        new SecureRandom().nextBytes(raw);
        StorageId id = StorageId.forContact(raw);
        manifest.getStorageIds().add(id);
        accountManager.writeStorageRecords(storageKey, new SignalStorageManifest(manifest.getVersion() + 1, localDeviceId, manifest.getStorageIds()),
                List.of(new SignalContactRecord(id, ContactRecord.newBuilder().setAci(user.aci().toString()).build()).asStorageRecord()), List.of());
        return id;
    }

    @Override
    public boolean updateNickInfo(ServiceId serviceId, String given, String last, String note) {
        UserDbRecord user = storageBean.getUserData().getUserForServiceId(serviceId);
        // The local nickname is saved first and stays even if the storage-service write fails,
        // which returns false.
        storageBean.getUserData().setNickname(user.key(), given, last, note);
        try {
            storageManager.updateNickName(contactStorageId(user), given, last, note);
            return true;
        } catch (IOException | InvalidKeyException e) {
            LOG.log(Level.SEVERE, "Nickname not stored", e);
            return false;
        }
    }

    @Override
    public boolean updateMuteUntil(RecipientKey recipientKey, long muteUntil) {
        // Mute is stored locally for any recipient. Only a recipient that is a user gets a
        // storage-service update, so a group just returns true.
        storageBean.getRecipientData().setMuteUntil(recipientKey, muteUntil);
        UserDbRecord user = storageBean.getUserData().findByRecipientKey(recipientKey);
        try {
            if (user != null) {
                storageManager.setMuteUntil(contactStorageId(user), muteUntil);
            }
            return true;
        } catch (IOException | InvalidKeyException e) {
            LOG.log(Level.SEVERE, "Mute not stored", e);
            return false;
        }
    }

    @Override
    public Username reserveUsername(String nickname) {
        try {
            // Tries names built from the nickname, with length bounds 3 and 32, and keeps the
            // first one the service reserves. Gives null when none is reserved or an error occurs.
            for (Username username : Username.candidatesFrom(nickname, 3, 32)) {
                if (accountManager.reserveUsername(username.getHash())) {
                    return username;
                }
            }
        } catch (BaseUsernameException | IOException e) {
            LOG.log(Level.SEVERE, "No username reserved", e);
        }
        return null;
    }

    @Override
    public boolean confirmReservation(Username username) {
        try {
            // The username goes onto self's row and the account record is pushed to storage only
            // after the service confirms.
            if (!accountManager.confirmUsername(username.getHash())) {
                return false;
            }
            storageBean.getUserData().setUsername(storageBean.getUserCache().getSelf().key(), username.getUsername());
            storageManager.updateStorageAccount(getAccount());
            return true;
        } catch (IOException | InvalidKeyException e) {
            LOG.log(Level.SEVERE, "Username not confirmed", e);
            return false;
        }
    }

    @Override
    public String searchByUsername(String name) {
        try {
            // Gives null both when nobody holds the name and when the name is invalid or the
            // lookup fails.
            return accountManager.lookupUsername(new Username(name).getHash()).map(ServiceId::toString).orElse(null);
        } catch (BaseUsernameException | IOException e) {
            return null;
        }
    }

    @Override
    public void updateUsernameLink(UsernameLink link) {
        KeyValueData account = storageBean.account();
        // The link is kept as three account entries, which getAccount rebuilds.
        account.putBlob("username_link_entropy", link.getEntropy());
        account.putBlob("username_link_server_id", link.getServerId());
        account.putLong("username_link_color", link.getColor());
        try {
            // A failed storage update is only logged. The local entries stay written.
            storageManager.updateStorageAccount(getAccount());
        } catch (IOException | InvalidKeyException e) {
            LOG.log(Level.SEVERE, "Username link not stored", e);
        }
    }

    @Override
    public DistributionListDbRecord createDistributionList(String title, Set<RecipientKey> recipientKeys) {
        // Created only in the local store.
        return storageBean.getDistributionListData().create(title, recipientKeys);
    }

    // ---- backups

    private static void copy(InputStream in, OutputStream out, BackupStatus callBack) throws IOException {
        // Uses a 64 KiB buffer. progress gets the running total, for example 65536 then 131072,
        // not the size of each chunk. Neither stream is closed here.
        byte[] buffer = new byte[65536];
        long done = 0;
        for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
            out.write(buffer, 0, read);
            callBack.progress(done += read);
        }
    }

    @Override
    public void exportFileBackup(BackupStatus callBack, Path outputFile) {
        try (OutputStream out = Files.newOutputStream(outputFile)) {
            // The backup stream is copied into the file with progress reports, and done is called
            // once with the result.
            copy(backupExporter.createBackup(), out, callBack);
            callBack.done(true);
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "File backup failed", e);
            callBack.done(false);
        }
    }

    /** Enables cloud backups, from then on with attachment media, and uploads a backup. */
    @Override
    public void exportCloudBackup(BackupStatus callBack) {
        try {
            // Ends with done(false) when enabling is refused. Otherwise the upload key is set and
            // cloud backups are marked on before the upload, so later attachments are copied even
            // if this upload fails.
            if (!backupExporter.enableBackup()) {
                callBack.done(false);
                return;
            }
            backupExporter.setPublicKey();
            storageBean.account().putLong("cloud_backup", 1);
            // The whole backup is buffered in memory before it is uploaded.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(backupExporter.createBackup(), out, callBack);
            backupExporter.uploadBackup(new ByteArrayInputStream(out.toByteArray()));
            callBack.done(true);
        } catch (IOException e) {
            LOG.log(Level.SEVERE, "Cloud backup failed", e);
            callBack.done(false);
        }
    }

    // ---- calls and device linking

    @Override
    public Call startOutgoingCall(RecipientKey recipientKey, boolean isVideo) {
        return waveCallManager.startOutgoingCall(recipientKey, isVideo);
    }

    @Override
    public void acceptCall() {
        waveCallManager.acceptCall();
    }

    @Override
    public void ignoreCall() {
        waveCallManager.ignoreCall();
    }

    @Override
    public void hangupCall(Call call) {
        waveCallManager.hangupCall(call);
    }

    @Override
    public void sendCallHangupMessage(Call call) {
        waveCallManager.sendCallHangupMessage(call);
    }

    @Override
    public void enableVideoCall(Call call, boolean enableVideo) {
        // Changes only the local Call. No message is sent.
        call.setVideo(enableVideo);
    }

    /** Links this client as a new device through the stand-in linking service. */
    @Override
    public void startProvisioning(ProvisioningClient provisionListener) {
        // Runs on its own thread. It gets a linking URL for the listener, waits for the link, then
        // stores the account from the returned ACI, phone number, password and device id.
        new Thread(() -> {
            try {
                String url = SignalServiceAccountManager.requestProvisioningUrl();
                provisionListener.gotProvisioningUrl(url);
                String[] linked = SignalServiceAccountManager.awaitProvisioning(url);
                storeAccount(ServiceId.ACI.parseOrNull(linked[0]), linked[1], linked[2], Integer.parseInt(linked[3]));
                // The listener gets the phone number only after the account is stored and
                // connected. Failures are only logged.
                provisionListener.gotProvisionMessage(linked[1]);
            } catch (IOException e) {
                LOG.log(Level.SEVERE, "Provisioning failed", e);
            }
        }, "provisioning").start();
    }
}
