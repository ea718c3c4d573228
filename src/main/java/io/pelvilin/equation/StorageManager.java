/*
 * Edits the account's records in the storage service by read-modify-write. Each change loads the
 * manifest, reads the record to change, and builds a replacement with a fresh random 16-byte id.
 * It then uploads a manifest one version higher with the new id in place of the old one. The
 * manifest comes from the server unless localManifest is set and the server reports the same
 * version, in which case the cached one is reused. After writing, a fetch-latest sync message
 * tells linked devices to reload the manifest. setLocalManifest is the only writer of
 * localManifest, so nothing here refreshes it after an upload.
 */
package io.pelvilin.equation;

import com.google.protobuf.ByteString;

import io.pelvilin.clientdata.keyvalue.UsernameLink;
import io.pelvilin.equation.model.Account;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.logging.Logger;

import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.whispersystems.signalservice.api.SignalServiceAccountManager;
import org.whispersystems.signalservice.api.messages.multidevice.SignalServiceSyncMessage;
import org.whispersystems.signalservice.api.storage.SignalAccountRecord;
import org.whispersystems.signalservice.api.storage.SignalContactRecord;
import org.whispersystems.signalservice.api.storage.SignalGroupV2Record;
import org.whispersystems.signalservice.api.storage.SignalStorageManifest;
import org.whispersystems.signalservice.api.storage.SignalStorageRecord;
import org.whispersystems.signalservice.api.storage.StorageId;
import org.whispersystems.signalservice.api.storage.StorageKey;
import org.whispersystems.signalservice.internal.storage.protos.AccountRecord;
import org.whispersystems.signalservice.internal.storage.protos.ContactRecord;
import org.whispersystems.signalservice.internal.storage.protos.ManifestRecord;

public class StorageManager {

    private final SignalServiceAccountManager accountManager;
    /**
     * Cached manifest supplied from outside; while it is null every operation asks the server for
     * the current manifest.
     */
    private SignalStorageManifest localManifest;
    private final WaveManager waveManager;
    /**
     * Written into each new manifest as the device that produced it.
     */
    private final int localDeviceId;
    private static final Logger LOG = Logger.getLogger(StorageManager.class.getName());

    public StorageManager(WaveManager waveManager) {
        this.waveManager = waveManager;
        this.accountManager = waveManager.accountManager;
        this.localDeviceId = waveManager.localDeviceId;
    }

    public void setLocalManifest(SignalStorageManifest manifest) {
        this.localManifest = manifest;
    }

    /**
     * Sets only the storiesDisabled flag of the single account record, copying all its other
     * fields from the server copy through merge.
     */
    public void setStoriesDisabled(boolean storiesDisabled) throws IOException, InvalidKeyException {
        StorageKey sk = waveManager.storageKey;
        final SignalStorageManifest manifest;
        if (localManifest != null) {
            // The call returns an empty Optional when the server version equals the local one, so
            // orElse falls back to the cached manifest; otherwise the newer server manifest is
            // used.
            manifest = accountManager.getStorageManifestIfDifferentVersion(sk, localManifest.getVersion()).orElse(localManifest);
        } else {
            // With no cached manifest the server copy is required; Optional.get throws
            // NoSuchElementException if none is returned.
            manifest = accountManager.getStorageManifest(sk).get();
        }
        List<StorageId> storageIds = manifest.getStorageIds();
        List<StorageId> accounts
                = storageIds.stream().filter(sid -> (sid.getType() == ManifestRecord.Identifier.Type.ACCOUNT_VALUE)).toList();
        if (accounts.size() == 0) {
            throw new IllegalArgumentException("No account in manifest");
        }
        if (accounts.size() > 1) {
            throw new IllegalArgumentException("More than 1 account in manifest");
        }
        StorageId accountStorageId = accounts.get(0);
        List<SignalStorageRecord> records = accountManager.readStorageRecords(sk, List.of(accountStorageId));
        if (records.size() != 1) {
            throw new IllegalArgumentException("Required exactly 1 record");
        }
        // The record read for an ACCOUNT id is expected to hold an account; Optional.get throws
        // otherwise.
        SignalAccountRecord sar = records.get(0).getAccount().get();
        SignalAccountRecord merged = merge(sar, storiesDisabled);
        SignalStorageRecord ssr = merged.asStorageRecord();
        // The old record's raw id goes into the delete list, so the server drops the superseded
        // record in the same write.
        byte[] oldid = sar.getId().getRaw();
        // The new manifest is exactly one version ahead of the one it was built from; for example,
        // version 41 produces 42.
        long version = manifest.getVersion() + 1;
        // The merged record carries a new random id, so the old id is taken out and the new one
        // appended; otherwise the manifest would point at the deleted record.
        storageIds.remove(records.get(0).getId());
        storageIds.add(ssr.getId());
        LOG.info("Will try with new manifest version = " + version);
        SignalStorageManifest newManifest = new SignalStorageManifest(version, localDeviceId, storageIds);
        Optional<SignalStorageManifest> wrote = accountManager.writeStorageRecords(sk, newManifest, List.of(ssr), List.of(oldid));
        // The log reports an empty result as success; the sync message below is sent in either
        // case.
        LOG.info("Done uploading new manifest, success = " + wrote.isEmpty());
        SignalServiceSyncMessage forFetchLatest = SignalServiceSyncMessage.forFetchLatest(SignalServiceSyncMessage.FetchType.STORAGE_MANIFEST);
        waveManager.sendSyncMessage(forFetchLatest);
        LOG.info("Done sending sync message to other devices");
    }

    /**
     * Same flow as setStoriesDisabled, but merges the stories setting, username and username link
     * from the local Account into the server's account record.
     */
    public void updateStorageAccount(Account act) throws IOException, InvalidKeyException {
        StorageKey sk = waveManager.storageKey;
        final SignalStorageManifest manifest;
        if (localManifest != null) {
            manifest = accountManager.getStorageManifestIfDifferentVersion(sk, localManifest.getVersion()).orElse(localManifest);
        } else {
            manifest = accountManager.getStorageManifest(sk).get();
        }
        List<StorageId> storageIds = manifest.getStorageIds();
        List<StorageId> accounts
                = storageIds.stream().filter(sid -> (sid.getType() == ManifestRecord.Identifier.Type.ACCOUNT_VALUE)).toList();
        if (accounts.size() == 0) {
            throw new IllegalArgumentException("No account in manifest");
        }
        if (accounts.size() > 1) {
            throw new IllegalArgumentException("More than 1 account in manifest");
        }
        StorageId accountStorageId = accounts.get(0);
        List<SignalStorageRecord> records = accountManager.readStorageRecords(sk, List.of(accountStorageId));
        if (records.size() != 1) {
            throw new IllegalArgumentException("Required exactly 1 record");
        }
        SignalAccountRecord sar = records.get(0).getAccount().get();
        SignalAccountRecord merged = merge(sar, act);
        SignalStorageRecord ssr = merged.asStorageRecord();
        byte[] oldid = sar.getId().getRaw();
        long version = manifest.getVersion() + 1;
        storageIds.remove(records.get(0).getId());
        storageIds.add(ssr.getId());
        LOG.info("Will try with new manifest version = " + version);
        SignalStorageManifest newManifest = new SignalStorageManifest(version, localDeviceId, storageIds);
        Optional<SignalStorageManifest> wrote = accountManager.writeStorageRecords(sk, newManifest, List.of(ssr), List.of(oldid));
        LOG.info("Done uploading new manifest, success = " + wrote.isEmpty());
        SignalServiceSyncMessage forFetchLatest = SignalServiceSyncMessage.forFetchLatest(SignalServiceSyncMessage.FetchType.STORAGE_MANIFEST);
        waveManager.sendSyncMessage(forFetchLatest);
        LOG.info("Done sending sync message to other devices");
    }

    /**
     * Utility function to add a groupv2 storage record to the manifest.
     */
    public void addGroupToManifest(byte[] rawStorageId, GroupMasterKey
            groupMasterKey) throws IOException, InvalidKeyException {
        StorageKey sk = waveManager.storageKey;
        final SignalStorageManifest manifest;
        if (localManifest != null) {
            manifest = accountManager.getStorageManifestIfDifferentVersion(sk, localManifest.getVersion()).orElse(localManifest);
        } else {
            manifest = accountManager.getStorageManifest(sk).get();
        }
        List<StorageId> storageIds = manifest.getStorageIds();

        // The group record uses the caller's raw storage id and master key. It replaces no
        // existing record, so the delete list passed below is empty.
        SignalGroupV2Record gr = new SignalGroupV2Record.Builder(rawStorageId, groupMasterKey).build();

        long version = manifest.getVersion() + 1;
        // A new list one larger than the old holds every existing id plus the group's id; the
        // manifest's own list is not modified.
        List<StorageId> newIds = new ArrayList<>(storageIds.size() + 1);
        newIds.addAll(storageIds);
        newIds.add(gr.getId());
        SignalStorageManifest newManifest = new SignalStorageManifest(version, localDeviceId, newIds);
        Optional<SignalStorageManifest> wrote = accountManager.writeStorageRecords(
                sk, newManifest, List.of(gr.asStorageRecord()), List.of());
        LOG.info("Done uploading new manifest, success = " + wrote.isEmpty());
        SignalServiceSyncMessage forFetchLatest = SignalServiceSyncMessage.forFetchLatest(SignalServiceSyncMessage.FetchType.STORAGE_MANIFEST);
        waveManager.sendSyncMessage(forFetchLatest);
        LOG.info("Done sending sync message to other devices");
    }

    /**
     * Replaces the note and the nickname (given and family name) on the contact record stored
     * under contactId and keeps its other fields. A record that is not a contact raises
     * IllegalArgumentException.
     */
    public void updateNickName(StorageId contactId, String givenName, String lastName, String note) throws IOException, InvalidKeyException {
        LOG.info("Update nick");
        StorageKey storageKey = waveManager.storageKey;
        final SignalStorageManifest manifest;
        if (localManifest != null) {
            manifest = accountManager.getStorageManifestIfDifferentVersion(storageKey, localManifest.getVersion()).orElse(localManifest);
        } else {
            manifest = accountManager.getStorageManifest(storageKey).get();
        }
        SignalStorageRecord storageRecord = getStorageRecord(contactId);
        SignalContactRecord contactRecord = storageRecord.getContact().orElseThrow(() -> new IllegalArgumentException("Nickname can only be changed on a contact"));

        // Starting from the proto builder copies every existing contact field, so only the note
        // and nickname differ in the record sendStorageUpdate uploads.
        ContactRecord newContactRecord = contactRecord.toProto().toBuilder()
                .setNote(note)
                .setNickname(ContactRecord.Name.newBuilder()
                        .setGiven(givenName)
                        .setFamily(lastName)).build();
        LOG.info("Now asking accountManager to store this record");
        sendStorageUpdate(newContactRecord, contactRecord.getId());
    }

    /**
     * Stores muteUntil as the contact's mutedUntilTimestamp through the same replace-record path
     * used for nickname changes.
     */
    public void setMuteUntil(StorageId storageId, long muteUntil) throws IOException, InvalidKeyException {
        SignalStorageRecord storageRecord = getStorageRecord(storageId);
        SignalContactRecord contactRecord = storageRecord.getContact().orElseThrow(() -> new IllegalArgumentException("Nickname can only be changed on a contact"));
        StorageId oldId = contactRecord.getId();
        ContactRecord newContactRecord = contactRecord.toProto().toBuilder()
                .setMutedUntilTimestamp(muteUntil).build();
        sendStorageUpdate(newContactRecord, oldId);
    }

    /**
     * Uploads newContactRecord under a fresh random contact id and removes oldId from the manifest
     * and from the server in one versioned write. Unlike the account and group methods, it tells
     * linked devices to fetch the manifest only when the write returns an empty result.
     */
    private void sendStorageUpdate(ContactRecord newContactRecord, StorageId oldId) throws IOException, InvalidKeyException {
        StorageKey storageKey = waveManager.storageKey;
        final SignalStorageManifest manifest;
        if (localManifest != null) {
            manifest = accountManager.getStorageManifestIfDifferentVersion(storageKey, localManifest.getVersion()).orElse(localManifest);
        } else {
            manifest = accountManager.getStorageManifest(storageKey).get();
        }
        List<StorageId> storageIds = manifest.getStorageIds();

        // Each upload gets a new 16-byte id from java.util.Random instead of reusing oldId, which
        // goes into the delete list below.
        byte[] rawId = new byte[16];
        Random r = new Random();
        r.nextBytes(rawId);
        StorageId newStorageId = StorageId.forContact(rawId);

        SignalContactRecord scr = new SignalContactRecord(newStorageId, newContactRecord);

        SignalStorageRecord ssr = scr.asStorageRecord();
        long version = manifest.getVersion() + 1;
        storageIds.remove(oldId);
        storageIds.add(ssr.getId());

        LOG.info("Will try with new manifest version = " + version);
        SignalStorageManifest newManifest = new SignalStorageManifest(version, localDeviceId, storageIds);
        LOG.info("Delegate writeStorageRecords to accountManager, new record = " + ssr + " and localmanifest = " + localManifest);
        Optional<SignalStorageManifest> response
                = accountManager.writeStorageRecords(storageKey, newManifest, List.of(ssr), List.of(oldId.getRaw()));
        // An empty response is treated as an accepted write; a present one skips the sync message
        // and is not used further.
        if (!response.isPresent()) {
            SignalServiceSyncMessage forFetchLatest = SignalServiceSyncMessage.forFetchLatest(SignalServiceSyncMessage.FetchType.STORAGE_MANIFEST);
            waveManager.sendSyncMessage(forFetchLatest);
        }
    }

    /**
     * Reads one record by id and requires the server to return exactly one, throwing
     * IllegalArgumentException for zero or several.
     */
    private SignalStorageRecord getStorageRecord(StorageId storageId) throws IOException, InvalidKeyException {
        StorageKey sk = waveManager.storageKey;
        final SignalStorageManifest manifest;
        if (localManifest != null) {
            manifest = accountManager.getStorageManifestIfDifferentVersion(sk, localManifest.getVersion()).orElse(localManifest);
        } else {
            manifest = accountManager.getStorageManifest(sk).get();
        }

        List<SignalStorageRecord> records = accountManager.readStorageRecords(sk, List.of(storageId));
        if (records.size() != 1) {
            throw new IllegalArgumentException("Required exactly 1 record");
        }
        return records.get(0);

    }

    /**
     * Copies remote into a new record with a fresh id and overrides only the stories flag.
     */
    private SignalAccountRecord merge(SignalAccountRecord remote, boolean disableStories) {
        SignalAccountRecord.Builder builder = getBuilder(remote);
        builder.setStoriesDisabled(disableStories);
        return builder.build();
    }

    private SignalAccountRecord merge(SignalAccountRecord remote, Account act) {
        SignalAccountRecord.Builder builder = getBuilder(remote);
        // Account stores the opposite sense, so enabled stories become storiesDisabled false.
        builder.setStoriesDisabled(!act.isStoriesEnabled());
        builder.setUsername(act.getUsername());
        UsernameLink link = act.getUsernameLink();
        // When the account has no username link, the link that getBuilder copied from remote is
        // kept.
        if (link != null) {
            // A stored color of zero or below keeps BLUE, and a positive number is mapped with
            // forNumber. For example, 0 gives BLUE, and 2 gives the constant whose number is 2.
            AccountRecord.UsernameLink.Color color = AccountRecord.UsernameLink.Color.BLUE;
            int clr = link.getColor();
            if (clr > 0) {
                color = AccountRecord.UsernameLink.Color.forNumber(clr);
            }
            LOG.info("Color = " + color + " and clr = " + clr);
            // ByteString.copyFrom copies the entropy and server id arrays, so the proto does not
            // share them with the UsernameLink.
            AccountRecord.UsernameLink accountLink = AccountRecord.UsernameLink.newBuilder()
                    .setEntropy(ByteString.copyFrom(link.getEntropy()))
                    .setServerId(ByteString.copyFrom(link.getServerId()))
                    .setColor(color)
                    .build();
            builder.setUsernameLink(accountLink);
        }
        return builder.build();
    }

    /**
     * Builds an account record with a new random 16-byte id and every field taken from remote, so
     * callers only set what they change. Absent optional values become an empty string or an empty
     * byte array rather than being left unset.
     */
    private SignalAccountRecord.Builder getBuilder(SignalAccountRecord remote) {
        byte[] rawId = new byte[16];
        Random r = new Random();
        r.nextBytes(rawId);
        SignalAccountRecord.Builder builder = new SignalAccountRecord.Builder(rawId);
        builder.setAvatarUrlPath(remote.getAvatarUrlPath().orElse(""));
        builder.setDefaultReactions(remote.getDefaultReactions());
        builder.setDisplayBadgesOnProfile(remote.isDisplayBadgesOnProfile());
        builder.setE164(remote.getE164());
        builder.setFamilyName(remote.getFamilyName().orElse(""));
        builder.setGivenName(remote.getGivenName().orElse(""));
        builder.setHasSeenGroupStoryEducationSheet(remote.hasSeenGroupStoryEducationSheet());
        builder.setHasSetMyStoriesPrivacy(remote.hasSetMyStoriesPrivacy());
        builder.setHasViewedOnboardingStory(remote.hasViewedOnboardingStory());
        builder.setKeepMutedChatsArchived(remote.isKeepMutedChatsArchived());
        builder.setLinkPreviewsEnabled(remote.isLinkPreviewsEnabled());
        builder.setNoteToSelfArchived(remote.isNoteToSelfArchived());
        builder.setNoteToSelfForcedUnread(remote.isNoteToSelfForcedUnread());
        builder.setPayments(remote.getPayments().isEnabled(), remote.getPayments().getEntropy().orElse(new byte[0]));
        builder.setPhoneNumberSharingMode(remote.getPhoneNumberSharingMode());
        builder.setPinnedConversations(remote.getPinnedConversations());
        builder.setPreferContactAvatars(remote.isPreferContactAvatars());
        builder.setPrimarySendsSms(remote.isPrimarySendsSms());
        builder.setProfileKey(remote.getProfileKey().orElse(new byte[0]));
        builder.setReadReceiptsEnabled(remote.isReadReceiptsEnabled());
        builder.setSealedSenderIndicatorsEnabled(remote.isSealedSenderIndicatorsEnabled());
        builder.setStoriesDisabled(remote.isStoriesDisabled());
        builder.setStoryViewReceiptsState(remote.getStoryViewReceiptsState());
        builder.setSubscriber(remote.getSubscriber());
        builder.setSubscriptionManuallyCancelled(remote.isSubscriptionManuallyCancelled());
        builder.setTypingIndicatorsEnabled(remote.isTypingIndicatorsEnabled());
        builder.setUniversalExpireTimer(remote.getUniversalExpireTimer());
        builder.setUnlistedPhoneNumber(remote.isPhoneNumberUnlisted());
        // Username and link are copied last and may be overridden by merge; the link is taken
        // directly from the remote record's proto form.
        builder.setUsername(remote.getUsername());
        builder.setUsernameLink(remote.toProto().getUsernameLink());
        return builder;
    }
}
