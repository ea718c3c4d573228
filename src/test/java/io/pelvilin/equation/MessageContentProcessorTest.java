/*
 * Drives MessageContentProcessor by calling its processing methods directly with envelopes and
 * data messages that carry a second account's ACI, then checks rows in alice's SqliteStorageBean
 * and the callbacks captured by a shared Recorder. setUp registers that account and creates its
 * user, channel and recipient rows in alice's database before any test runs. fromBob and text wrap
 * the common path: build the message, process it, then read the newest gotMessageRecord call. All
 * tests share one client and one database, so each takes fresh timestamps from TestSupport.ts to
 * keep its messages apart.
 */
package io.pelvilin.equation;

import static io.pelvilin.equation.TestSupport.envelope;
import static io.pelvilin.equation.TestSupport.ts;
import static org.junit.jupiter.api.Assertions.*;

import com.google.protobuf.*;
import io.pelvilin.clientdata.*;
import io.pelvilin.clientdata.group.*;
import io.pelvilin.clientdata.message.*;
import io.pelvilin.clientdata.recipient.*;
import io.pelvilin.clientdata.user.*;
import io.pelvilin.equation.model.*;
import java.nio.file.*;
import java.util.*;
import org.junit.jupiter.api.*;
import org.signal.libsignal.zkgroup.groups.*;
import org.whispersystems.signalservice.api.*;
import org.whispersystems.signalservice.api.messages.*;
import org.whispersystems.signalservice.api.push.*;
import org.whispersystems.signalservice.api.util.*;
import org.whispersystems.signalservice.internal.push.*;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.*;

class MessageContentProcessorTest {

    /**
     * Shared by every test. last(...) returns the newest call with a given name, so each assertion
     * depends on the call it checks being the most recent one of that name.
     */
    static final TestSupport.Recorder recorder = new TestSupport.Recorder();
    static WaveManager alice;
    static SqliteStorageBean db;
    static MessageContentProcessor processor;
    static ServiceId.ACI bobAci;
    static UserDbRecord bob;
    static RecipientRecord bobRecipient;

    @BeforeAll
    static void setUp() throws Exception {
        alice = TestSupport.client("+4910", recorder);
        db = alice.storageBean;
        processor = alice.contentProcessor;
        // Registers the sender on the service. The user row created next ties that ACI to alice's
        // database, and a channel is opened for its recipient key.
        bobAci = SignalServiceAccountManager.register("+4920", "pw");
        bob = db.getUserData().findByKey(db.getUserData().create(bobAci, "+4920"));
        db.getChannelData().create(bob.recipientKey());
        bobRecipient = db.getRecipientData().findByKey(bob.recipientKey());
    }

    /**
     * Processes the message with an envelope whose timestamp equals the message timestamp, then
     * returns argument 1 of the latest gotMessageRecord call. If processing records nothing, this
     * returns an earlier test's record, or null when there is none.
     */
    static MessageRecord fromBob(DataMessage.Builder dm) {
        DataMessage message = dm.build();
        processor.processDataMessage(envelope(bobAci, message.getTimestamp()), message, bob, bobRecipient);
        return recorder.last("gotMessageRecord", 1);
    }

    static MessageRecord text(String body) {
        return fromBob(DataMessage.newBuilder().setBody(body).setTimestamp(ts()));
    }

    @Test
    void attachmentIsDownloadedAndStored() throws Exception {
        // Uploads through a socket that acts as the sender, so the pointer names a stored blob
        // that the processor has to download.
        SignalServiceAttachmentPointer pointer = new PushServiceSocket(bobAci, 1).uploadAttachment("file body".getBytes(), "text/plain", "a.txt");
        MessageRecord got = fromBob(DataMessage.newBuilder().setTimestamp(ts()).addAttachments(AttachmentPointerUtil.createAttachmentPointer(pointer)));
        // The expected location is the attachment directory, then a folder named after the
        // sender's user key, then the uploaded file name a.txt.
        Path file = alice.SIGNAL_FX_ATTACHMENT_DIR.resolve(bob.key().toString()).resolve("a.txt");
        assertEquals("file body", Files.readString(file));
        // A message that carries only an attachment is stored with an empty body, not a null one.
        assertEquals("", got.message().body());
        assertEquals(file.toAbsolutePath().toString(), alice.getAttachmentsByMessageKey(got.message().key()).get(0).location());
    }

    @Test
    void stickerRecordsPackAndSticker() throws Exception {
        SignalServiceAttachmentPointer image = new PushServiceSocket(bobAci, 1).uploadAttachment(new byte[]{1, 2}, "image/webp", "s.webp");
        MessageRecord got = fromBob(DataMessage.newBuilder().setTimestamp(ts()).setSticker(DataMessage.Sticker.newBuilder()
                .setPackId(ByteString.copyFrom(new byte[]{7})).setPackKey(ByteString.copyFrom(new byte[32])).setStickerId(3)
                .setEmoji(":)").setData(AttachmentPointerUtil.createAttachmentPointer(image))));
        // Takes the first pack in the map, which relies on no other test in this class storing a
        // sticker pack.
        var pack = alice.getStickerPacks().entrySet().iterator().next();
        assertArrayEquals(new byte[]{7}, pack.getKey().packId());
        assertEquals(3, pack.getValue().get(0).stickerId());
        assertEquals(1, got.attachments().size());
    }

    @Test
    void expireTimerUpdateIsStoredAndExpiredMessagesAreCollected() {
        // The flag together with timer 1 marks a timer change. Argument 2 of
        // gotRecipientExpirationUpdate is the new timer value.
        MessageRecord info = fromBob(DataMessage.newBuilder().setTimestamp(ts()).setFlags(DataMessage.Flags.EXPIRATION_TIMER_UPDATE_VALUE).setExpireTimer(1));
        assertEquals(1, (int) recorder.last("gotRecipientExpirationUpdate", 2));
        assertEquals(InfoMessage.Type.INFO_TIMER, info.message().infoMessage().type());
        // our own message, sent long ago from another device, under the new timer
        long sent = System.currentTimeMillis() - 60_000;
        DataMessage mine = DataMessage.newBuilder().setBody("gone soon").setTimestamp(sent).setExpireTimer(1).build();
        // The sender is alice's own user and the receiver is bob's recipient. The message is still
        // reported through gotMessageRecord, yet the lookup below expects no row, because under
        // the new timer it has already expired.
        processor.processDataMessage(envelope(alice.self(), sent), mine, db.getUserCache().getSelf(), db.getRecipientData().findByKey(bob.recipientKey()));
        MessageRecord stored = recorder.last("gotMessageRecord", 1);
        assertEquals("gone soon", stored.message().body());
        assertNull(db.getMessageData().findByKey(stored.message().key()));
    }

    @Test
    void editTakesTheOriginalsPlace() {
        MessageRecord original = text("first");
        DataMessage edit = DataMessage.newBuilder().setBody("second").setTimestamp(ts()).build();
        // The extra last argument is the dateSent of the message being edited.
        processor.processDataMessage(envelope(bobAci, edit.getTimestamp()), edit, bob, bobRecipient, original.message().dateSent());
        List<MessageRecord> stored = alice.getMessagesForRecipientKey(bob.recipientKey());
        MessageDbRecord last = stored.get(stored.size() - 1).message();
        // The edit keeps the original's key instead of adding a row, and the history lists bodies
        // oldest first.
        assertEquals(original.message().key(), last.key());
        assertEquals("second", last.body());
        assertEquals(List.of("first", "second"), alice.getMessageHistory(last.key()).stream().map(m -> m.message().body()).toList());
    }

    @Test
    void shouldIgnoreBlockedAndInactiveChannels() throws Exception {
        Content text = Content.newBuilder().setDataMessage(DataMessage.newBuilder().setBody("hi")).build();
        // Uses the same recipient key with different values in the last four constructor
        // arguments. The first assertion expects content from this record to be ignored.
        RecipientRecord blockedBob = new RecipientRecord(bob.recipientKey(), false, true, 0, 0);
        assertTrue(processor.shouldIgnore(text, blockedBob, blockedBob));
        assertFalse(processor.shouldIgnore(text, bobRecipient, bobRecipient));

        // A group created from only a master key, with no update stored yet, is treated as unknown
        // in the checks below.
        GroupKey groupKey = db.getGroupData().create(new GroupMasterKey(new byte[32]));
        RecipientRecord group = db.getGroupData().findByKey(groupKey).recipient();
        // The group's record rebuilt with both boolean flags true is ignored even for a sender
        // that is allowed.
        assertTrue(processor.shouldIgnore(text, bobRecipient, new RecipientRecord(group.key(), true, true, 0, 0)));
        // an unknown group ignores only blocked senders
        assertFalse(processor.shouldIgnore(text, bobRecipient, group));
        assertTrue(processor.shouldIgnore(text, blockedBob, group));
        // a known group with no members takes group updates but no content
        db.getGroupData().update(groupKey, "empty", "", 1, List.of(), 0);
        assertTrue(processor.shouldIgnore(text, bobRecipient, group));
        // A groupV2 context with a later revision and a group change still passes.
        Content update = Content.newBuilder().setDataMessage(DataMessage.newBuilder().setGroupV2(GroupContextV2.newBuilder()
                .setRevision(2).setGroupChange(ByteString.copyFrom(new byte[]{1})))).build();
        assertFalse(processor.shouldIgnore(update, bobRecipient, group));
    }

    @Test
    void receiptUpdatesOnlyOurSentMessage() {
        long sent = ts();
        DataMessage mine = DataMessage.newBuilder().setBody("read me").setTimestamp(sent).build();
        processor.processDataMessage(envelope(alice.self(), sent), mine, db.getUserCache().getSelf(), bobRecipient);
        MessageRecord stored = recorder.last("gotMessageRecord", 1);
        int before = recorder.named("gotReceiptMessage").size();
        // A receipt for sent + 5 matches no stored dateSent, so no gotReceiptMessage call is
        // added. The one for exactly sent matches the message alice sent to bob.
        processor.processReceiptMessage(ReceiptMessage.newBuilder().setType(ReceiptMessage.Type.READ).addTimestamp(sent + 5).build(), ts(), bob.recipientKey());
        assertEquals(before, recorder.named("gotReceiptMessage").size());

        long at = ts();
        processor.processReceiptMessage(ReceiptMessage.newBuilder().setType(ReceiptMessage.Type.READ).addTimestamp(sent).build(), at, bob.recipientKey());
        assertEquals(ReceiptType.READ, db.getMessageData().findByKey(stored.message().key()).receiptType());
        assertEquals(ReceiptType.READ, db.getReceiptData().findByMessageKey(stored.message().key()).get(0).type());
        // Argument 3 is the receipt type as an int, 2 for this READ receipt. Argument 2 is the
        // second key passed to the listener.
        assertEquals(2, (int) recorder.last("gotReceiptMessage", 3));
        assertEquals(bob.recipientKey(), recorder.last("gotReceiptMessage", 2));
    }

    @Test
    void typingIsReported() {
        processor.processTypingMessage(TypingMessage.newBuilder().setAction(TypingMessage.Action.STARTED).build(), bob.recipientKey(), bob.recipientKey());
        // Arguments 3 and 4 are the started and stopped flags, and STARTED sets only the first.
        assertEquals(true, recorder.last("gotTypingAction", 3));
        assertEquals(false, recorder.last("gotTypingAction", 4));
    }
}
