/*
 * Tests one client's backup exporter against setup code that runs once for the whole class. setUp
 * registers two contacts and a group with their chats, then feeds three data messages and a read
 * receipt through the content processor. frames decodes a plain framed stream after checking the
 * BackupInfo version. One test writes a backup to a file, checks the order and content of its
 * frames, then corrupts the last byte so that reading fails. The other test goes through
 * credentials, upload, download and media copy. Both tests read the same stored state through
 * static fields.
 */
package io.pelvilin.equation;

import static io.pelvilin.equation.TestSupport.envelope;
import static io.pelvilin.equation.TestSupport.ts;
import static org.junit.jupiter.api.Assertions.*;
import static org.thoughtcrime.securesms.backup.v2.proto.Backup.Frame.ItemCase.*;

import io.pelvilin.clientdata.*;
import io.pelvilin.clientdata.group.*;
import io.pelvilin.clientdata.user.*;
import io.pelvilin.equation.backup.*;
import io.pelvilin.equation.model.*;
import java.io.*;
import java.nio.file.*;
import java.time.*;
import java.util.*;
import org.junit.jupiter.api.*;
import org.signal.libsignal.zkgroup.groups.*;
import org.thoughtcrime.securesms.backup.v2.proto.*;
import org.whispersystems.signalservice.api.*;
import org.whispersystems.signalservice.api.push.*;
import org.whispersystems.signalservice.api.util.*;
import org.whispersystems.signalservice.internal.push.*;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.*;

class BackupTest {

    /**
     * Each recorded call is an array of the method name followed by its arguments, so last(name,
     * 1) returns the first argument of the latest call with that name.
     */
    static final TestSupport.Recorder recorder = new TestSupport.Recorder();
    static WaveManager alice;
    static BackupExporter exporter;
    /**
     * The incoming "hi" message with its attachment. Both tests compare backup content against it.
     */
    static MessageRecord hi;

    /** Self, two contacts, a group, their chats, and two messages with an attachment, a quote and a reaction. */
    @BeforeAll
    static void setUp() throws Exception {
        alice = TestSupport.client("+4980", recorder);
        exporter = alice.backupExporter;
        SqliteStorageBean db = alice.storageBean;
        ServiceId.ACI bobAci = SignalServiceAccountManager.register("+4981", "pw");
        UserDbRecord bob = db.getUserData().findByKey(db.getUserData().create(bobAci, "+4981"));
        UserDbRecord carol = db.getUserData().findByKey(db.getUserData().create(SignalServiceAccountManager.register("+4982", "pw"), "+4982"));
        db.getChannelData().create(bob.recipientKey());
        db.getChannelData().create(carol.recipientKey());
        // The group gets both contacts as members and its own chat, next to the two contact chats.
        GroupKey group = db.getGroupData().create(new GroupMasterKey(new byte[32]));
        db.getGroupData().update(group, "Club", "", 1, List.of(bobAci, carol.aci()), 0);
        db.getChannelData().create(db.getGroupData().findByKey(group).recipient().key());
        var recipient = db.getRecipientData().findByKey(bob.recipientKey());
        MessageContentProcessor processor = alice.contentProcessor;

        DataMessage withFile = DataMessage.newBuilder().setBody("hi").setTimestamp(ts()).addAttachments(AttachmentPointerUtil.createAttachmentPointer(
                new PushServiceSocket(bobAci, 1).uploadAttachment("photo".getBytes(), "image/png", "p.png"))).build();
        // The first message comes from bob and carries an uploaded attachment. The record the
        // listener got for it is kept in hi.
        processor.processDataMessage(envelope(bobAci, withFile.getTimestamp()), withFile, bob, recipient);
        hi = recorder.last("gotMessageRecord", 1);
        DataMessage reply = DataMessage.newBuilder().setBody("hello").setTimestamp(ts()).setQuote(DataMessage.Quote.newBuilder()
                .setId(withFile.getTimestamp()).setAuthorAci(bobAci.toString()).setText("hi")).build();
        // The reply is processed as sent by self in bob's chat and quotes hi by its sent
        // timestamp.
        processor.processDataMessage(envelope(alice.self(), reply.getTimestamp()), reply, db.getUserCache().getSelf(), recipient);
        DataMessage reaction = DataMessage.newBuilder().setTimestamp(ts()).setReaction(DataMessage.Reaction.newBuilder().setEmoji("+1")
                .setTargetAuthorAci(alice.self().toString()).setTargetSentTimestamp(reply.getTimestamp())).build();
        // The reaction names self as target author and the reply's timestamp as target. The test
        // later expects it among the reply's reactions and not as its own chat item.
        processor.processDataMessage(envelope(bobAci, reaction.getTimestamp()), reaction, bob, recipient);
        // A read receipt from bob for the reply.
        processor.processReceiptMessage(ReceiptMessage.newBuilder().setType(ReceiptMessage.Type.READ).addTimestamp(reply.getTimestamp()).build(),
                ts(), bob.recipientKey());
    }

    /**
     * Each block is a 4-byte big-endian length followed by that many bytes. The first block must
     * parse as a BackupInfo with version 12. readInt throws EOFException once no length is left,
     * which ends the loop and returns the frames.
     */
    static List<Backup.Frame> frames(InputStream in) throws Exception {
        DataInputStream data = new DataInputStream(in);
        assertEquals(12, Backup.BackupInfo.parseFrom(data.readNBytes(data.readInt())).getVersion());
        List<Backup.Frame> frames = new ArrayList<>();
        while (true) {
            try {
                frames.add(Backup.Frame.parseFrom(data.readNBytes(data.readInt())));
            } catch (EOFException e) {
                return frames;
            }
        }
    }

    @Test
    void fileBackupHoldsTheFramesInOrderAndChecksItsMac() throws Exception {
        // createBackup yields the encrypted bytes with the MAC at the end. getBackup(file) turns
        // them back into the framed stream that frames reads.
        byte[] bytes = exporter.createBackup().readAllBytes();
        Path file = Files.write(Files.createTempFile("backup", ""), bytes);
        List<Backup.Frame> frames = frames(exporter.getBackup(file));
        // Expected frames: four recipients with the account after the first, then four chats and
        // two chat items. Frame 0 is self and frame 4 is the group.
        assertEquals(List.of(RECIPIENT, ACCOUNT, RECIPIENT, RECIPIENT, RECIPIENT, CHAT, CHAT, CHAT, CHAT, CHATITEM, CHATITEM),
                frames.stream().map(Backup.Frame::getItemCase).toList());
        assertTrue(frames.get(0).getRecipient().hasSelf());
        assertTrue(frames.get(4).getRecipient().hasGroup());
        // Frame 9 is hi. Its attachment must have a backup locator whose CDN key equals the stored
        // attachment's v3 key.
        Backup.FilePointer pointer = frames.get(9).getChatItem().getStandardMessage().getAttachments(0).getPointer();
        assertTrue(pointer.hasBackupLocator());
        assertEquals(hi.attachments().get(0).cdnKey().getV3(), pointer.getCdnKey());
        Backup.StandardMessage reply = frames.get(10).getChatItem().getStandardMessage();
        // Frame 10 is the reply. Its quote points at hi's dateSent, and it carries bob's "+1"
        // reaction.
        assertEquals(hi.message().dateSent(), reply.getQuote().getTargetSentTimestamp());
        assertEquals("+1", reply.getReactions(0).getEmoji());

        // Flipping the lowest bit of the last byte changes the trailing MAC, so getBackup must
        // throw IllegalArgumentException.
        bytes[bytes.length - 1] ^= 1;
        Files.write(file, bytes);
        assertThrows(IllegalArgumentException.class, () -> exporter.getBackup(file));
    }

    @Test
    void cloudBackupRoundTripThroughTheArchiveService() throws Exception {
        // Nothing has been uploaded yet, so getBackup() returns null.
        assertNull(exporter.getBackup());
        ArchiveServiceCredentialsResponse credentials = exporter.getAuthCredentials();
        // Seven credentials are expected, one per day, starting at today's UTC midnight in epoch
        // seconds. Index 6 therefore redeems 6 × 86400 seconds after that midnight.
        long today = LocalDate.now(ZoneOffset.UTC).atStartOfDay().toEpochSecond(ZoneOffset.UTC);
        assertEquals(7, credentials.credentials.length);
        assertEquals(today + 6 * 86400, credentials.credentials[6].getRedemptionTime());

        // The steps run in this order: setPublicKey, createBackup, upload. The downloaded backup
        // must decode to the same frames as the local file holding the same bytes.
        exporter.setPublicKey();
        byte[] bytes = exporter.createBackup().readAllBytes();
        exporter.uploadBackup(new ByteArrayInputStream(bytes));
        Path file = Files.write(Files.createTempFile("backup", ""), bytes);
        assertEquals(frames(exporter.getBackup(file)), frames(exporter.getBackup()));

        exporter.copyMedia(hi.attachments().get(0));
        exporter.listMedia();
        // The property is set before the second client is created. That client finds no backup but
        // still runs setPublicKey and copyMedia. The walk then takes the first file whose parent
        // directory ends with media and expects the attachment's bytes in it.
        System.setProperty("equation.backup.publicParams", "AAAA");
        BackupExporter broken = TestSupport.client("+4983", recorder).backupExporter;
        assertNull(broken.getBackup());
        broken.setPublicKey();
        broken.copyMedia(hi.attachments().get(0));
        try (var media = Files.walk(TestSupport.SERVICE.resolve("cdn/3/backups"))) {
            Path copied = media.filter(p -> p.getParent().endsWith("media")).findFirst().orElseThrow();
            assertEquals("photo", Files.readString(copied));
        }
    }
}
