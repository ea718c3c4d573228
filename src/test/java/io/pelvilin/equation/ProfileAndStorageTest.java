/*
 * Tests how profile fetches and storage-service records change a client's state. setUp creates
 * alice's client and registers a second account whose user row alice already holds, so profile
 * lookups for it succeed while a random ACI stays unknown. The helpers read alice's storage
 * manifest and records with her storage key, and pull the FetchLatest type from the newest
 * envelope queued for her own address, which the tests expect after each storage change. The last
 * test builds its own client so it can rewrite that manifest freely without disturbing alice's.
 */
package io.pelvilin.equation;

import static org.junit.jupiter.api.Assertions.*;

import io.pelvilin.clientdata.*;
import io.pelvilin.clientdata.badge.*;
import io.pelvilin.clientdata.keyvalue.*;
import io.pelvilin.clientdata.user.*;
import io.pelvilin.equation.model.*;
import java.nio.file.*;
import java.util.*;
import org.junit.jupiter.api.*;
import org.signal.libsignal.protocol.*;
import org.signal.libsignal.protocol.ecc.*;
import org.signal.libsignal.protocol.state.*;
import org.signal.libsignal.zkgroup.groups.*;
import org.whispersystems.signalservice.api.*;
import org.whispersystems.signalservice.api.profiles.*;
import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.api.storage.*;
import org.whispersystems.signalservice.internal.push.*;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.*;
import org.whispersystems.signalservice.internal.storage.protos.*;

class ProfileAndStorageTest {

    static WaveManager alice;
    static SqliteStorageBean db;
    static ServiceId.ACI bobAci;
    static IdentityKeyPair bobIdentity = IdentityKeyPair.generate();
    /**
     * A 32-byte profile key passed unchanged to every lookup.
     */
    static byte[] profileKey = new byte[32];

    @BeforeAll
    static void setUp() throws Exception {
        alice = TestSupport.client("+4950", new TestSupport.Recorder());
        db = alice.storageBean;
        bobAci = SignalServiceAccountManager.register("+4960", "pw");
        db.getUserData().create(bobAci, "+4960");
    }

    static SignalStorageManifest manifest() throws Exception {
        return alice.accountManager.getStorageManifest(alice.storageKey).orElseThrow();
    }

    static List<SignalStorageRecord> records(SignalStorageManifest manifest) throws Exception {
        return alice.accountManager.readStorageRecords(alice.storageKey, manifest.getStorageIds());
    }

    static SyncMessage.FetchLatest.Type lastFetchLatest() throws Exception {
        // Connects as alice's own address on device 1 and reads her queued envelopes. The newest
        // one is parsed as Content and its sync FetchLatest type is returned; an empty queue makes
        // get(-1) throw.
        List<org.whispersystems.signalservice.internal.push.SignalServiceProtos.Envelope> queued = new PushServiceSocket(alice.self(), 1).getMessages();
        return Content.parseFrom(queued.get(queued.size() - 1).getContent()).getSyncMessage().getFetchLatest().getType();
    }

    @Test
    void profileOfAKnownAccountIsStored() throws Exception {
        PushServiceSocket bobSocket = new PushServiceSocket(bobAci, 1);
        SignalServiceProfile profile = new SignalServiceProfile();
        // The profile carries bob's identity public key in Base64, and storing the profile is
        // expected to save it as his identity for device 1.
        profile.setIdentityKey(Base64.getEncoder().encodeToString(bobIdentity.getPublicKey().serialize()));
        // A NUL character joins the given and family names, and only the part before it is
        // expected in profileGivenName.
        profile.setName("Bob\0Builder");
        profile.setAvatar(bobSocket.uploadAvatar("face".getBytes()));
        profile.setBadges(List.of(new SignalServiceProfile.Badge("b1", "donor", "Donor", "gave")));
        bobSocket.setProfile(profile);
        UserDbRecord bob = db.getUserData().findByAci(bobAci);
        // This badge is missing from the new profile. After the fetch only b1 remains, so stored
        // badges are replaced rather than merged.
        db.getBadgeData().createBadge(bob.key(), new SignalServiceProfile.Badge("old", "x", "Old", "gone"));

        assertNotNull(alice.profileManager.retrieveAndStoreProfile(bobAci, profileKey, bob.recipientKey()).get());
        bob = db.getUserData().findByAci(bobAci);
        assertEquals("Bob", bob.profileGivenName());
        assertEquals(List.of("b1"), db.getBadgeData().findByUserKey(bob.key()).stream().map(BadgeRecord::badgeId).toList());
        assertEquals("face", Files.readString(Path.of(bob.avatarPath())));
        assertEquals(bobIdentity.getPublicKey(), alice.getWaveStore().getIdentity(new SignalProtocolAddress(bobAci.toString(), 1)));

        ServiceId.ACI stranger = ServiceId.ACI.from(UUID.randomUUID());
        // An ACI with no user row yields null and does not create a row.
        assertNull(alice.profileManager.retrieveAndStoreProfile(stranger, profileKey, null).get());
        assertNull(db.getUserData().findByAci(stranger));
    }

    @Test
    void identityKeyIsStoredOnlyWhenItChanged() throws Exception {
        SignalProtocolAddress address = new SignalProtocolAddress(bobAci.toString(), 1);
        // The session's remote identity is bob's current key, so the first check below finds a
        // match.
        alice.getWaveStore().storeSession(address, SessionRecord.initializeAliceSession(IdentityKeyPair.generate(),
                Curve.generateKeyPair(), bobIdentity.getPublicKey(), Curve.generateKeyPair().getPublicKey(), Curve.generateKeyPair().getPublicKey()));
        ProfileManager profiles = alice.profileManager;

        // The same key returns false. A different key returns true, replaces the stored identity
        // and removes the session for that address.
        assertFalse(profiles.storeIdentityKeyIfDifferent(bobAci.toString(), bobIdentity.getPublicKey().serialize()));
        IdentityKeyPair newKey = IdentityKeyPair.generate();
        assertTrue(profiles.storeIdentityKeyIfDifferent(bobAci.toString(), newKey.getPublicKey().serialize()));
        assertEquals(newKey.getPublicKey(), alice.getWaveStore().getIdentity(address));
        assertFalse(alice.getWaveStore().containsSession(address));
        // Two bytes are too short to be a key, and the test expects IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> profiles.storeIdentityKey(bobAci.toString(), new byte[]{1, 2}));
    }

    @Test
    void accountRecordIsReplacedUnderANewManifestVersion() throws Exception {
        long version = manifest().getVersion();
        // Both this call and updateStorageAccount write a new manifest, which is why the version
        // is expected to be version + 2 below.
        alice.storageManager.setStoriesDisabled(true);
        assertEquals(SyncMessage.FetchLatest.Type.STORAGE_MANIFEST, lastFetchLatest());
        alice.storageManager.updateStorageAccount(new Account(alice.self(), "+4950", "alice.42",
                new UsernameLink(new byte[32], new byte[16], 0), true));

        SignalStorageManifest manifest = manifest();
        assertEquals(version + 2, manifest.getVersion());
        List<SignalStorageRecord> records = records(manifest);
        // A single record means the account record was replaced, not added beside the old one.
        assertEquals(1, records.size());
        SignalAccountRecord account = records.get(0).getAccount().orElseThrow();
        assertEquals("alice.42", account.getUsername());
        // updateStorageAccount does not keep the stories flag that was set just before, so it
        // reads false.
        assertFalse(account.isStoriesDisabled());
        assertEquals("+4950", account.getE164());
        // The username link's server id is expected to hold 16 bytes.
        assertEquals(16, account.toProto().getUsernameLink().getServerId().size());
        assertEquals(SyncMessage.FetchLatest.Type.STORAGE_MANIFEST, lastFetchLatest());
        // A later flag change rewrites the account record but must keep the username link
        // unchanged.
        alice.storageManager.setStoriesDisabled(true);
        assertEquals(account.toProto().getUsernameLink(), records(manifest()).get(0).getAccount().orElseThrow().toProto().getUsernameLink());
    }

    @Test
    void contactAndGroupRecordsChangeAndTheAccountMustBeUnique() throws Exception {
        WaveManager carol = TestSupport.client("+4970", new TestSupport.Recorder());
        SignalStorageManifest start = carol.accountManager.getStorageManifest(carol.storageKey).orElseThrow();
        // Index 0 of a fresh client's manifest is taken to be its account record.
        StorageId accountId = start.getStorageIds().get(0);
        StorageId contactId = StorageId.forContact(new byte[]{9, 9});
        SignalContactRecord contact = new SignalContactRecord(contactId, ContactRecord.newBuilder().setAci(bobAci.toString()).build());
        List<StorageId> ids = new ArrayList<>(List.of(accountId, contactId));
        // Writes version 2 listing the account id and a new contact id, and uploads only the
        // contact record.
        carol.accountManager.writeStorageRecords(carol.storageKey, new SignalStorageManifest(2, 1, ids), List.of(contact.asStorageRecord()), List.of());
        StorageManager storage = carol.storageManager;

        storage.updateNickName(contactId, "Bobby", "B", "from work");
        SignalStorageManifest manifest = carol.accountManager.getStorageManifest(carol.storageKey).orElseThrow();
        // After updateNickName the contact is read from index 1 of a new manifest, so later calls
        // use that id instead of contactId. The read below again takes index 1 from a fresh
        // manifest after the mute change.
        StorageId newId = manifest.getStorageIds().get(1);
        storage.setMuteUntil(newId, 1234);
        ContactRecord changed = carol.accountManager.readStorageRecords(carol.storageKey,
                List.of(carol.accountManager.getStorageManifest(carol.storageKey).orElseThrow().getStorageIds().get(1))).get(0).getContact().orElseThrow().toProto();
        assertEquals("Bobby", changed.getNickname().getGiven());
        assertEquals("from work", changed.getNote());
        assertEquals(1234, changed.getMutedUntilTimestamp());
        assertEquals(bobAci.toString(), changed.getAci());
        // The account id is not a contact, so muting it is rejected.
        assertThrows(IllegalArgumentException.class, () -> storage.setMuteUntil(accountId, 1));

        // The group is expected under StorageId.forGroupV2 of the given bytes.
        storage.addGroupToManifest(new byte[]{5}, new GroupMasterKey(new byte[32]));
        manifest = carol.accountManager.getStorageManifest(carol.storageKey).orElseThrow();
        assertTrue(manifest.getStorageIds().contains(StorageId.forGroupV2(new byte[]{5})));

        // A manifest that lists the account id twice makes account updates fail, and so does one
        // with no ids at all: exactly one account record is required. The versions keep rising so
        // each write is accepted as newer.
        ids = new ArrayList<>(List.of(accountId, accountId));
        carol.accountManager.writeStorageRecords(carol.storageKey, new SignalStorageManifest(manifest.getVersion() + 1, 1, ids), List.of(), List.of());
        assertThrows(IllegalArgumentException.class, () -> storage.setStoriesDisabled(true));
        carol.accountManager.writeStorageRecords(carol.storageKey, new SignalStorageManifest(manifest.getVersion() + 2, 1, List.of()), List.of(), List.of());
        assertThrows(IllegalArgumentException.class, () -> storage.updateStorageAccount(carol.getAccount()));
    }
}
