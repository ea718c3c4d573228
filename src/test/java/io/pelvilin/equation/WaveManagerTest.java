/*
 * Tests drive WaveManager against the in-process StandInService, reached through the static
 * StandInService.get(), and each test uses phone numbers that no other test uses. The first test
 * creates an account in a temporary directory and reloads it from that directory. The second feeds
 * envelopes from two other accounts into the receive loop and checks what reaches the recorded
 * callbacks. The third removes the account from the service and expects a restart request. The
 * last stores messages through the content processor and then checks the read, search and draft
 * calls. Results that come from the receive loop are checked only after await's condition holds.
 */
package io.pelvilin.equation;

import static io.pelvilin.equation.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.protobuf.*;
import io.pelvilin.clientdata.*;
import io.pelvilin.clientdata.channel.*;
import io.pelvilin.clientdata.draft.*;
import io.pelvilin.clientdata.message.*;
import io.pelvilin.clientdata.recipient.*;
import io.pelvilin.clientdata.user.*;
import io.pelvilin.equation.model.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import org.junit.jupiter.api.*;
import org.signal.libsignal.zkgroup.groups.*;
import org.signal.storageservice.protos.groups.local.*;
import org.whispersystems.signalservice.api.*;
import org.whispersystems.signalservice.api.push.*;
import org.whispersystems.signalservice.internal.push.*;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.*;
import org.whispersystems.signalservice.standin.*;

class WaveManagerTest {

    @Test
    void accountIsCreatedAndFoundAgainAfterARestart() throws Exception {
        Path dir = Files.createTempDirectory("client");
        WaveManager wave = new WaveManager(dir);
        // An empty directory holds no account yet, so initialize reports false.
        assertFalse(wave.initialize());
        // With the fourth argument false, the account is created but isProvisioned stays false.
        wave.createAccount("+4990", "pw", true, false, null);
        assertFalse(wave.isProvisioned());
        wave.createAccount("+4990", "pw", true, true, null);
        assertTrue(wave.isProvisioned());
        assertEquals(wave.getSelf().aci(), wave.getAccount().getAci());
        assertTrue(StandInService.get().accountExists(wave.self()));
        // A second manager on the same directory must find the account on disk: initialize now
        // returns true and gives back the stored number.
        WaveManager again = new WaveManager(dir);
        assertTrue(again.initialize());
        assertEquals("+4990", again.getAccount().getNumber());
    }

    @Test
    void receiveLoopHandsContentOnAndDropsBlockedSenders() throws Exception {
        // The recorder keeps the argument array of each named callback; index 1 of a
        // gotMessageRecord call holds the MessageRecord read below.
        Recorder recorder = new Recorder();
        WaveManager alice = client("+4991", recorder);
        // The listener is called while the receive loop runs, so the list needs no locking against
        // the reads below.
        List<Boolean> network = new CopyOnWriteArrayList<>();
        alice.addNetworkListener(network::add);
        ServiceId.ACI bob = SignalServiceAccountManager.register("+4992", "pw");
        ServiceId.ACI carol = SignalServiceAccountManager.register("+4993", "pw");
        SqliteStorageBean db = alice.storageBean;
        // Carol gets a local user row and her recipient is marked blocked before any of her
        // envelopes arrive, so her later message must be dropped.
        db.getRecipientData().setBlocked(db.getUserData().findByKey(db.getUserData().create(carol, "+4993")).recipientKey(), true);
        GroupMasterKey masterKey = new GroupMasterKey(new byte[32]);
        GroupSecretParams params = GroupSecretParams.deriveFromMasterKey(masterKey);
        // Bob stores the encrypted group state, titled "Team" with himself as member, under the
        // group identifier derived from the master key, so alice can fetch the group when the
        // group message names that key.
        new PushServiceSocket(bob, 1).putGroup(params.getPublicParams().getGroupIdentifier().serialize(), 0,
                new ClientZkGroupCipher(params).encryptBlob(DecryptedGroup.newBuilder().setTitle("Team")
                .addMembers(DecryptedMember.newBuilder().setAciBytes(ByteString.copyFrom(bob.toByteArray()))).build().toByteArray()), null);

        // Carol's message is queued first, so alice has it pending when listening starts.
        new SignalServiceMessageSender(new PushServiceSocket(carol, 1), carol, 1).sendContent(alice.self(), ts(),
                Content.newBuilder().setDataMessage(DataMessage.newBuilder().setBody("blocked").setTimestamp(ts())).build());
        SignalServiceMessageSender fromBob = new SignalServiceMessageSender(new PushServiceSocket(bob, 1), bob, 1);
        fromBob.sendContent(alice.self(), ts(), Content.newBuilder().setDataMessage(DataMessage.newBuilder().setBody("hi").setTimestamp(ts())).build());
        fromBob.sendContent(alice.self(), ts(), Content.newBuilder().setDataMessage(DataMessage.newBuilder().setBody("team hi").setTimestamp(ts())
                .setGroupV2(GroupContextV2.newBuilder().setMasterKey(ByteString.copyFrom(masterKey.serialize())).setRevision(1))).build());
        // The typing message is sent last, and its callback is the condition the test waits for
        // before checking the earlier messages.
        fromBob.sendContent(alice.self(), ts(), Content.newBuilder().setTypingMessage(TypingMessage.newBuilder()).build());
        alice.startListening();

        await(() -> !recorder.named("gotTypingAction").isEmpty());
        // Only bob's two bodies arrive, in the order they were sent; carol's "blocked" message is
        // absent.
        assertEquals(List.of("hi", "team hi"), recorder.named("gotMessageRecord").stream().map(c -> ((MessageRecord) c[1]).message().body()).toList());
        assertEquals("Team", alice.getAllGroups().get(0).title());
        // Alice had no local row for bob before, so this row was created when his envelopes were
        // processed.
        assertNotNull(db.getUserData().findByAci(bob));
        // The network listener fired exactly once, with true.
        assertEquals(List.of(true), network);
        alice.stopListening();
    }

    @Test
    void accountUnknownToTheServiceIsFatalAndLeadsToARestart() throws Exception {
        WaveManager wave = client("+4994", new Recorder());
        List<String> restarts = new CopyOnWriteArrayList<>();
        // Returning true from the fatal-error handler is the case in which a restart request is
        // expected.
        wave.setOnFatalError(() -> true);
        wave.setOnRestartRequest(restarts::add);
        // Removing the account's entry from the service makes it unknown there before listening
        // starts.
        StandInService.get().delete("acis/" + wave.self());
        wave.startListening();
        await(() -> !restarts.isEmpty());
    }

    @Test
    void readsFindWhatIsStoredAndAnswerMissingLookups() throws Exception {
        WaveManager wave = client("+4995", new Recorder());
        SqliteStorageBean db = wave.storageBean;
        ServiceId.ACI bobAci = SignalServiceAccountManager.register("+4996", "pw");
        UserDbRecord bob = db.getUserData().findByKey(db.getUserData().create(bobAci, "+4996"));
        db.getUserData().setNickname(bob.key(), "Robert", "Smith", null);
        RecipientKey key = bob.recipientKey();
        // Bob's channel is created before the messages, so the unread count below is counted on
        // it.
        db.getChannelData().create(key);
        long[] sent = new long[3];
        String[] bodies = {"one apple", "two pears", "three apples"};
        for (int i = 0; i < 3; i++) {
            // Each send timestamp is kept in sent so the paged read below can start from the third
            // one.
            DataMessage dm = DataMessage.newBuilder().setBody(bodies[i]).setTimestamp(sent[i] = ts()).build();
            // The messages go straight to processDataMessage, without the receive loop, so no
            // waiting is needed before the reads.
            wave.contentProcessor.processDataMessage(envelope(bobAci, sent[i]), dm, bob, db.getRecipientData().findByKey(key));
        }
        assertEquals(3, wave.getMessagesForRecipientKey(key).size());
        // Paging from sent[2] with a limit of 5 gives only the two earlier messages, oldest first;
        // the message at sent[2] is left out.
        assertEquals(List.of("one apple", "two pears"), wave.getMessagesForRecipientKey(key, sent[2], 5).stream().map(m -> m.message().body()).toList());
        // "apple" matches "one apple" and "three apples" but not "two pears", giving 2.
        assertEquals(2, wave.searchMessages("apple").size());
        // A null recipient key searches all conversations; self's key finds none of bob's
        // messages.
        assertEquals(2, wave.searchMessagesByRecipientKey("apple", null).size());
        assertEquals(List.of(), wave.searchMessagesByRecipientKey("apple", wave.getSelf().recipientKey()));
        ChannelRecord channel = wave.getChannelByRecipientKey(key);
        assertEquals(3, channel.unreadCount());
        assertEquals(channel, wave.getChannelByKey(channel.key()));
        // "rob" finds bob's channel through the nickname "Robert"; offset 1 skips that single hit
        // and leaves an empty list.
        assertEquals(List.of(channel), wave.searchChannels("rob", 0, 10));
        assertEquals(List.of(), wave.searchChannels("rob", 1, 10));
        // Two channels are expected, one more than this test creates.
        assertEquals(2, wave.getAllChannels().size());
        // The name is built from the nickname, first and last part joined by a space.
        assertEquals("Robert Smith", wave.getUserByRecipientKey(key).name());
        assertEquals(2, wave.getAllUsers().size());
        wave.updateDraft(channel.key(), new UpdateDraftRequest("later"));
        assertEquals("later", wave.getDraftForChannel(channel.key()).get().body());
        wave.clearDraft(channel.key());
        assertTrue(wave.getDraftForChannel(channel.key()).isEmpty());

        // Freshly made keys match nothing: single lookups return null and list lookups return
        // empty lists.
        assertNull(wave.getChannelByKey(new ChannelKey()));
        assertNull(wave.getChannelByRecipientKey(new RecipientKey()));
        assertNull(wave.getQuoteByMessageKey(new MessageKey()));
        assertNull(wave.getGroupRecordByRecipientKey(new RecipientKey()));
        assertEquals(List.of(), wave.getReactionsByMessageKey(new MessageKey()));
        assertEquals(List.of(), wave.getAttachmentsByMessageKey(new MessageKey()));
        assertEquals(List.of(), wave.getAllGroups());
        assertEquals(List.of(), wave.getAllCalls());
        assertTrue(wave.getStickerPacks().isEmpty());
    }
}
