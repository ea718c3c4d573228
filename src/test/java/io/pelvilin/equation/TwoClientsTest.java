/*
 * Runs two registered clients, alice and bob, against the same service with both listening. The
 * tests check end-to-end behaviour: messages, reactions, groups, receipts, profile and storage
 * updates, backups, calls and device linking. setUp has alice fetch bob by profile key so she
 * holds a user row and recipient key for him before listening starts. Delivery is asynchronous, so
 * tests wait through await on Recorder calls or stored rows instead of checking right after a
 * send. The clients and recorders are shared, so lookups pick messages by their sent timestamp.
 */
package io.pelvilin.equation;

import static io.pelvilin.equation.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.protobuf.ByteString;
import io.pelvilin.clientdata.group.*;
import io.pelvilin.clientdata.keyvalue.*;
import io.pelvilin.clientdata.message.*;
import io.pelvilin.clientdata.reaction.*;
import io.pelvilin.clientdata.recipient.*;
import io.pelvilin.equation.backup.*;
import io.pelvilin.equation.model.*;
import io.pelvilin.equation.provision.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import org.junit.jupiter.api.*;
import org.signal.libsignal.protocol.*;
import org.signal.libsignal.usernames.*;
import org.signal.libsignal.zkgroup.groups.*;
import org.signal.storageservice.protos.groups.local.*;
import org.whispersystems.signalservice.api.util.*;
import org.whispersystems.signalservice.internal.push.*;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.*;
import org.whispersystems.signalservice.internal.storage.protos.*;

/** Two clients on one stand-in service, both listening. */
class TwoClientsTest {

    static final Recorder aliceHears = new Recorder(), bobHears = new Recorder();
    static WaveManager alice, bob;
    static RecipientKey bobKey;

    @BeforeAll
    static void setUp() throws Exception {
        alice = client("+4961", aliceHears);
        bob = client("+4962", bobHears);
        // Fetching bob by uuid and profile key creates his user row on alice's side, which the
        // next line needs.
        alice.retrieveUserByUuidAndProfileKey(bob.self().getRawUuid(), new byte[32]);
        bobKey = alice.storageBean.getUserData().findByAci(bob.self()).recipientKey();
        alice.startListening();
        bob.startListening();
    }

    /**
     * Polls until some gotMessageRecord call has a dateSent equal to the timestamp, keeping the
     * latest match, or until await times out.
     */
    static MessageRecord heard(Recorder recorder, long timestamp) throws Exception {
        return await(() -> recorder.named("gotMessageRecord").stream().map(c -> (MessageRecord) c[1])
                .filter(m -> m.message().dateSent() == timestamp).reduce((a, b) -> b).orElse(null));
    }

    static MessageKey sent(long timestamp) {
        // Finds alice's own stored copy of a sent message by her recipient key and its dateSent.
        // Its key differs from the key of bob's received copy.
        return alice.storageBean.getMessageData().getByFromRecipientKeyAndDateSent(alice.getSelf().recipientKey(), timestamp).key();
    }

    static RecipientKey aliceKey() {
        return bob.storageBean.getUserData().findByAci(alice.self()).recipientKey();
    }

    /**
     * Returns the first contact record in alice's manifest and throws if there is none. The test
     * that uses it treats this record as bob's.
     */
    static ContactRecord contact() throws Exception {
        var manifest = alice.accountManager.getStorageManifest(alice.storageKey).orElseThrow();
        return alice.accountManager.readStorageRecords(alice.storageKey, manifest.getStorageIds()).stream()
                .flatMap(r -> r.getContact().stream()).findFirst().orElseThrow().toProto();
    }

    @Test
    void profileOfTheOtherGivesItsIdentityKeyAndItsUpdates() throws Exception {
        // A NUL separates the given and family names, and a temporary file containing face becomes
        // the avatar.
        bob.updateMyProfile("Bob\0Builder", null, true, Optional.of(Files.writeString(Files.createTempFile("face", ".png"), "face")));
        alice.retrieveUserByUuidAndProfileKey(alice.getUserByRecipientKey(bobKey));
        var seen = alice.storageBean.getUserData().findByAci(bob.self());
        assertEquals("Builder", seen.profileFamilyName());
        assertEquals("face", Files.readString(Path.of(seen.avatarPath())));
        // bob's identity key pair is read from his account blob, and alice should have stored its
        // public half for device 1 during the fetch.
        IdentityKeyPair bobKeys = new IdentityKeyPair(bob.storageBean.account().getBlob("identity_key_pair"));
        assertEquals(bobKeys.getPublicKey(), alice.getWaveStore().getIdentity(new SignalProtocolAddress(bob.self().toString(), 1)));
    }

    @Test
    void messageWithQuoteAndAttachmentArrivesAndIsStoredOnBothSides() throws Exception {
        // 0 quotes nothing. The second send passes first, so bob's copy of it quotes his stored
        // hello.
        long first = alice.sendMessage(bobKey, new Message().content("hello"), 0, List.of());
        MessageRecord hello = heard(bobHears, first);
        Path file = Files.writeString(Files.createTempFile("note", ".txt"), "attached");
        long second = alice.sendMessage(bobKey, new Message().content("see file"), first, List.of(new Attachment(file, "text/plain")));
        MessageRecord reply = heard(bobHears, second);
        assertEquals("attached", Files.readString(Path.of(reply.attachments().get(0).location())));
        assertEquals(hello.message().key(), bob.getQuoteByMessageKey(reply.message().key()).quotedMessage().message().key());
        // Expects SENT on alice's own copy as soon as sendMessage returns.
        assertEquals(ReceiptType.SENT, alice.storageBean.getMessageData().findByKey(sent(second)).receiptType());
        assertEquals("see file", alice.getMessagesForRecipientKey(bobKey).stream().filter(m -> m.message().dateSent() == second)
                .findFirst().orElseThrow().message().body());
    }

    @Test
    void reactionsReachTheOtherSideAndAreStored() throws Exception {
        long hi = alice.sendMessage(bobKey, new Message().content("react"), 0, List.of());
        MessageKey bobsCopy = heard(bobHears, hi).message().key();
        // bob reacts using his own copy's key, and alice must attach the reaction to her sent
        // message, found through sent(hi).
        bob.sendReaction(aliceKey(), aliceKey(), "+1", bobsCopy, false);
        assertEquals("+1", await(() -> alice.getReactionsByMessageKey(sent(hi)).stream().findFirst().orElse(null)).emoji());
        // A reaction stored locally from alice's own recipient key adds a second entry instead of
        // replacing bob's.
        alice.storeReactionRecord(new ReactionRecord(new ReactionKey(), sent(hi), alice.getSelf().recipientKey(), "!", 1, 2));
        assertEquals(2, alice.getReactionsByMessageKey(sent(hi)).size());
    }

    @Test
    void groupMessageAndGroupReactionReachEveryMember() throws Exception {
        // Each test that calls group() publishes the same group state again, with alice and bob as
        // members.
        GroupRecord group = group();
        long sent = alice.sendGroupMessage(group.recipient().key(), new Message().content("to all"), List.of());
        MessageRecord got = heard(bobHears, sent);
        assertTrue(bob.storageBean.getRecipientData().findByKey(got.message().receiverKey()).isGroup());
        // The reaction send returns a timestamp no earlier than the message it reacts to.
        assertTrue(alice.sendGroupReaction(group, alice.getSelf().recipientKey(), "*", sent(sent), false) >= sent);
        await(() -> bob.getReactionsByMessageKey(got.message().key()).isEmpty() ? null : true);
    }

    @Test
    void groupTitleAndDescriptionChangeReachesEveryMember() throws Exception {
        GroupRecord group = group();
        alice.updateGroupTitleAndDescription("New", "about", new byte[]{1}, group);
        // bob learns of the change through updateGroupRecord, and the first arg of his info
        // message is the new title.
        GroupRecord seen = await(() -> bobHears.<GroupRecord>last("updateGroupRecord", 1));
        assertEquals("New", seen.title());
        assertEquals("about", seen.description());
        assertEquals("New", bobHears.<InfoMessage>last("gotInfoMessage", 3).args()[0]);
        assertEquals("New", alice.getGroupRecordByRecipientKey(group.recipient().key()).title());
    }

    /**
     * Builds revision 1 state with a title and both ACIs, encrypts it with params derived from the
     * master key, and uploads it as alice. alice then fetches the group back by the serialized
     * master key.
     */
    static GroupRecord group() throws Exception {
        GroupMasterKey masterKey = new GroupMasterKey(new byte[32]);
        GroupSecretParams params = GroupSecretParams.deriveFromMasterKey(masterKey);
        DecryptedGroup.Builder state = DecryptedGroup.newBuilder().setTitle("Both").setRevision(1);
        for (var member : List.of(alice.self(), bob.self())) {
            state.addMembers(DecryptedMember.newBuilder().setAciBytes(ByteString.copyFrom(member.toByteArray())));
        }
        alice.sender.getSocket().putGroup(params.getPublicParams().getGroupIdentifier().serialize(), 1,
                new ClientZkGroupCipher(params).encryptBlob(state.build().toByteArray()), null);
        return alice.retrieveGroupFromMasterKeyBytes(masterKey.serialize());
    }

    @Test
    void expireTimerStickerAndDeleteReachTheOtherSide() throws Exception {
        // Setting a 3600 timer returns an INFO_TIMER message, and bob's listener must then report
        // 3600.
        assertEquals(InfoMessage.Type.INFO_TIMER, alice.sendExpireTimerMessage(bobKey, 3600).message().infoMessage().type());
        await(() -> Integer.valueOf(3600).equals(bobHears.last("gotRecipientExpirationUpdate", 2)));

        var image = AttachmentPointerUtil.createAttachmentPointer(bob.sender.getSocket().uploadAttachment(new byte[]{1}, "image/webp", "s.webp"));
        DataMessage sticker = DataMessage.newBuilder().setTimestamp(ts()).setSticker(DataMessage.Sticker.newBuilder().setPackId(ByteString.copyFrom(new byte[]{4}))
                .setPackKey(ByteString.copyFrom(new byte[32])).setStickerId(1).setData(image)).build();
        // Processing a sticker from bob gives alice pack 4 before she sends sticker 1 from it.
        alice.contentProcessor.processDataMessage(envelope(bob.self(), sticker.getTimestamp()), sticker,
                alice.storageBean.getUserData().findByAci(bob.self()), alice.storageBean.getRecipientData().findByKey(bobKey));
        heard(bobHears, alice.sendStickerMessage(bobKey, new SendStickerRequest(new byte[]{4}, new byte[32], 1, "*")));
        assertEquals(1, bob.getStickerPacks().size());

        long oops = alice.sendMessage(bobKey, new Message().content("oops"), 0, List.of());
        MessageKey bobsCopy = heard(bobHears, oops).message().key();
        MessageKey mine = sent(oops);
        // Deleting with true removes alice's row and notifies bob, whose listener reports his own
        // copy as deleted.
        alice.deleteMessage(mine, true);
        assertNull(alice.storageBean.getMessageData().findByKey(mine));
        assertEquals(bobsCopy, await(() -> bobHears.<MessageRecord>last("messageRemotelyDeleted", 1)).message().key());
    }

    @Test
    void readingSendsReadReceipts() throws Exception {
        long hi = alice.sendMessage(bobKey, new Message().content("read me"), 0, List.of());
        heard(bobHears, hi);
        var channel = bob.getChannelByRecipientKey(aliceKey());
        // Reading up to hi + 1 covers the message sent at hi, so the unread count drops to 0 and
        // alice gets a READ receipt.
        bob.clientRead(channel.key(), hi + 1);
        assertEquals(0, bob.getChannelByKey(channel.key()).unreadCount());
        assertEquals(ReceiptType.READ, await(() -> alice.getReceiptsByMessageKey(sent(hi)).stream().findAny().orElse(null)).type());
        await(() -> alice.storageBean.getMessageData().findByKey(sent(hi)).receiptType() == ReceiptType.READ);
    }

    @Test
    void nicknameMuteUsernameAndListsAreKept() throws Exception {
        // The nickname and mute go into alice's storage contact record, and the display name joins
        // the given and family names with a space.
        assertTrue(alice.updateNickInfo(bob.self(), "Bobby", "T", "friend"));
        assertTrue(alice.updateMuteUntil(bobKey, 99));
        assertEquals("Bobby", contact().getNickname().getGiven());
        assertEquals(99, contact().getMutedUntilTimestamp());
        assertEquals("Bobby T", alice.getUserByRecipientKey(bobKey).name());

        // The username is reserved and then confirmed. Afterwards bob's search returns alice's ACI
        // as a string.
        Username name = alice.reserveUsername("alice");
        assertTrue(alice.confirmReservation(name));
        assertEquals(alice.self().toString(), bob.searchByUsername(name.getUsername()));
        alice.updateUsernameLink(new UsernameLink(new byte[32], new byte[16], 3));
        assertEquals(name.getUsername(), alice.getAccount().getUsername());
        assertEquals(3, alice.getAccount().getUsernameLink().getColor());
        assertEquals(List.of(bobKey), alice.createDistributionList("close", Set.of(bobKey)).members());
    }

    @Test
    void backupsAreExportedAndLaterAttachmentsCopied() throws Exception {
        // Collects progress byte counts and the final success flag in order. For a file export,
        // the last two entries must be the file's size and true.
        List<Object> status = new CopyOnWriteArrayList<>();
        BackupStatus callBack = new BackupStatus() {
            public void progress(long bytesDone) { status.add(bytesDone); }
            public void done(boolean success) { status.add(success); }
        };
        Path file = Files.createTempFile("backup", "");
        alice.exportFileBackup(callBack, file);
        assertEquals(List.of(Files.size(file), true), status.subList(status.size() - 2, status.size()));
        alice.exportCloudBackup(callBack);
        assertEquals(true, status.get(status.size() - 1));
        Path photo = Files.writeString(Files.createTempFile("photo", ".png"), "pixels");
        heard(aliceHears, bob.sendMessage(aliceKey(), new Message().content("pic"), 0, List.of(new Attachment(photo, "image/png"))));
        // After the cloud backup, an attachment received later is expected to be copied into a
        // media folder under the service's backups CDN path.
        try (var media = Files.walk(SERVICE.resolve("cdn/3/backups"))) {
            assertTrue(media.anyMatch(p -> p.getParent().endsWith("media")));
        }
    }

    @Test
    void callIsAcceptedOrIgnoredAndEndsOnBothSides() throws Exception {
        // Call events are matched by name on each side: incoming, answered and ended for the first
        // call, and declined when bob ignores the second.
        Call call = alice.startOutgoingCall(bobKey, true);
        await(() -> bob.getAllCalls().stream().anyMatch(c -> c.event().equals("incoming")));
        bob.acceptCall();
        await(() -> alice.getAllCalls().stream().anyMatch(c -> c.event().equals("answered")));
        // Turning video off is reflected in the call object immediately.
        alice.enableVideoCall(call, false);
        assertFalse(call.isVideo());
        alice.hangupCall(call);
        await(() -> bob.getAllCalls().stream().anyMatch(c -> c.callId() == call.getId() && c.event().equals("ended")));

        Call second = alice.startOutgoingCall(bobKey, false);
        await(() -> bob.getAllCalls().stream().anyMatch(c -> c.callId() == second.getId()));
        bob.ignoreCall();
        await(() -> alice.getAllCalls().stream().anyMatch(c -> c.callId() == second.getId() && c.event().equals("declined")));
    }

    @Test
    void newClientIsLinked() throws Exception {
        // A new client with no account. Provisioning reports a link URL first and the account
        // number once linked, so the first entry heard is the URL.
        WaveManager device = new WaveManager(Files.createTempDirectory("device"));
        device.initialize();
        List<String> heard = new CopyOnWriteArrayList<>();
        device.startProvisioning(new ProvisioningClient() {
            public void gotProvisioningUrl(String url) { heard.add(url); }
            public void gotProvisionMessage(String number) { heard.add(number); }
        });
        await(device::isProvisioned);
        await(() -> heard.size() == 2);
        assertTrue(heard.get(0).startsWith("sgnl://linkdevice"));
        assertEquals(heard.get(1), device.getAccount().getNumber());
    }
}
