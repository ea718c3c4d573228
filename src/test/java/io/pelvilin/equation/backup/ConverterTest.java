/*
 * Tests Converter, which builds backup frames from a SqliteStorageBean. The database, two users
 * and the converter are created once for all tests, with me set as self, so the converter's state
 * carries from test to test. The tests check that recipient ids rise by one per contact or account
 * frame, that a chat for a fresh user is refused, and that an outgoing message's delivery receipt
 * becomes one send status.
 */
package io.pelvilin.equation.backup;

import static org.junit.jupiter.api.Assertions.*;

import io.pelvilin.clientdata.*;
import io.pelvilin.clientdata.message.*;
import io.pelvilin.clientdata.user.*;
import java.nio.file.*;
import java.util.*;
import org.junit.jupiter.api.*;
import org.thoughtcrime.securesms.backup.v2.proto.*;
import org.whispersystems.signalservice.api.push.*;

class ConverterTest {

    /**
     * Shared by all tests; since the converter keeps counting across tests, ids are checked
     * relative to a first value, not as fixed numbers.
     */
    static SqliteStorageBean db;
    static UserDbRecord me;
    static UserDbRecord bob;
    static Converter converter;

    /**
     * A user with a random ACI and no number, read back by the key that create returns.
     */
    static UserDbRecord user() {
        return db.getUserData().findByKey(db.getUserData().create(ServiceId.ACI.from(UUID.randomUUID()), null));
    }

    @BeforeAll
    static void setUp() throws Exception {
        db = new SqliteStorageBean(Files.createTempDirectory("converter").resolve("db"));
        me = user();
        bob = user();
        db.getUserCache().setSelf(me.key());
        converter = new Converter(db);
    }

    @Test
    void recipientIdsRunInCreationOrder() {
        // If bob's frame gets id 5, the next contact gets 6 and the account frames 7: one id per
        // recipient, in call order.
        long first = converter.createContactFrame(bob).getRecipient().getId();
        assertEquals(first + 1, converter.createContactFrame(user()).getRecipient().getId());
        assertEquals(first + 2, converter.createAccountFrames(me).get(0).getRecipient().getId());
    }

    @Test
    void chatOfAnUnregisteredRecipientIsRefused() {
        var channel = db.getChannelData().create(user().recipientKey());
        // The channel's recipient never got a contact frame from this converter.
        assertThrows(IllegalArgumentException.class, () -> converter.createChatFrame(db.getChannelData().findByKey(channel)));
    }

    @Test
    void outgoingMessageCarriesOneSendStatusFromItsReceipt() {
        // Frames for self, bob and bob's chat are built before the chat item.
        converter.createAccountFrames(me);
        converter.createContactFrame(bob);
        converter.createChatFrame(db.getChannelData().findByKey(db.getChannelData().create(bob.recipientKey())));
        InsertMessageRequest request = new InsertMessageRequest();
        request.setSenderKey(me.key());
        request.setReceiverKey(bob.recipientKey());
        request.setContent("sent");
        MessageKey key = db.getMessageData().insertMessage(request);
        // A delivery receipt turns into the single DELIVERED status checked below.
        db.getMessageData().updateReceiptStatus(key, ReceiptType.DELIVERY, 9);
        Backup.ChatItem item = converter.createChatItemFrame(db.getMessageData().findByKey(key)).getChatItem();
        assertEquals(1, item.getOutgoing().getSendStatusCount());
        assertEquals(Backup.SendStatus.Status.DELIVERED, item.getOutgoing().getSendStatus(0).getDeliveryStatus());
        // The request is reused with a new author, a user who has no contact frame, and the chat
        // item's author id comes out as 0.
        request.setSenderKey(user().key());
        assertEquals(0, converter.createChatItemFrame(db.getMessageData().findByKey(db.getMessageData().insertMessage(request))).getChatItem().getAuthorId());
    }
}
