/*
 * Tests how alice's client handles group v2 messages from bob. setUp makes a random master key and
 * puts an encrypted group state with alice and bob on the service through bob's socket, then has
 * alice fetch the group. groupMessage delivers each test message through the content processor as
 * bob's message in that group, and the tests check what the recorder captured. The group and the
 * recorder are shared, so calls from earlier tests stay in the recorder.
 */
package io.pelvilin.equation;

import static io.pelvilin.equation.TestSupport.envelope;
import static io.pelvilin.equation.TestSupport.ts;
import static org.junit.jupiter.api.Assertions.*;

import com.google.protobuf.*;
import io.pelvilin.clientdata.*;
import io.pelvilin.clientdata.group.*;
import io.pelvilin.clientdata.message.*;
import io.pelvilin.clientdata.user.*;
import io.pelvilin.equation.model.*;
import java.security.*;
import java.util.*;
import org.junit.jupiter.api.*;
import org.signal.libsignal.zkgroup.groups.*;
import org.signal.storageservice.protos.groups.local.*;
import org.whispersystems.signalservice.api.*;
import org.whispersystems.signalservice.api.push.*;
import org.whispersystems.signalservice.internal.push.*;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.*;

class GroupMessageTest {

    static final TestSupport.Recorder recorder = new TestSupport.Recorder();
    static WaveManager alice;
    static SqliteStorageBean db;
    static ServiceId.ACI bobAci;
    static UserDbRecord bob;
    static GroupMasterKey masterKey;
    static ClientZkGroupCipher cipher;
    static byte[] groupId;
    static GroupRecord group;
    static PushServiceSocket bobSocket;

    @BeforeAll
    static void setUp() throws Exception {
        alice = TestSupport.client("+4930", recorder);
        db = alice.storageBean;
        bobAci = SignalServiceAccountManager.register("+4940", "pw");
        bobSocket = new PushServiceSocket(bobAci, 1);
        bob = db.getUserData().findByKey(db.getUserData().create(bobAci, "+4940"));
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        masterKey = new GroupMasterKey(key);
        GroupSecretParams params = GroupSecretParams.deriveFromMasterKey(masterKey);
        cipher = new ClientZkGroupCipher(params);
        // The group id is derived from the master key's public params, and the service keeps
        // states and changes under it.
        groupId = params.getPublicParams().getGroupIdentifier().serialize();
        // The revision-0 state is stored encrypted with the group's cipher and with no change
        // attached.
        bobSocket.putGroup(groupId, 0, cipher.encryptBlob(state("Friends", 0, alice.self(), bobAci).toByteArray()), null);
        group = alice.retrieveGroupFromMasterKeyBytes(key);
    }

    /**
     * Builds a revision-0 decrypted group with the given title, disappearing-message timer and
     * members given by ACI bytes.
     */
    static DecryptedGroup state(String title, int timer, ServiceId... members) {
        DecryptedGroup.Builder group = DecryptedGroup.newBuilder().setTitle(title).setRevision(0)
                .setDisappearingMessagesTimer(DecryptedTimer.newBuilder().setDuration(timer));
        for (ServiceId member : members) {
            group.addMembers(DecryptedMember.newBuilder().setAciBytes(ByteString.copyFrom(member.toByteArray())));
        }
        return group.build();
    }

    static void groupMessage(DataMessage.Builder dm) {
        DataMessage message = dm.setTimestamp(ts()).build();
        alice.contentProcessor.processDataMessage(envelope(bobAci, message.getTimestamp()), message, bob, group.recipient());
    }

    /**
     * A group context with the master key and a revision. Tests then add a change or override the
     * revision.
     */
    static GroupContextV2.Builder context(int revision) {
        return GroupContextV2.newBuilder().setMasterKey(ByteString.copyFrom(masterKey.serialize())).setRevision(revision);
    }

    @Test
    void revisionZeroWithoutBodyAnnouncesTheGroup() {
        // A revision-0 context with no body and no change must produce INFO_GROUP_NEW_ME. Index 3
        // is the InfoMessage argument of the recorded call.
        groupMessage(DataMessage.newBuilder().setGroupV2(context(0)));
        InfoMessage info = recorder.last("gotInfoMessage", 3);
        assertEquals(InfoMessage.Type.INFO_GROUP_NEW_ME, info.type());
    }

    @Test
    void groupChangeIsDecryptedAndReported() throws Exception {
        ServiceId.ACI carol = ServiceId.ACI.from(UUID.randomUUID());
        DecryptedGroupChange change = DecryptedGroupChange.newBuilder().setRevision(1)
                .setNewTimer(DecryptedTimer.newBuilder().setDuration(60))
                .setNewDescription(DecryptedString.newBuilder().setValue("about us"))
                .setNewTitle(DecryptedString.newBuilder().setValue("Family"))
                .addNewMembers(DecryptedMember.newBuilder().setAciBytes(ByteString.copyFrom(carol.toByteArray())))
                .addDeleteMembers(ByteString.copyFrom(bobAci.toByteArray()))
                .addModifyMemberRoles(DecryptedModifyMemberRole.newBuilder().setAciBytes(ByteString.copyFrom(alice.self().toByteArray()))
                        .setRole(Member.Role.ADMINISTRATOR)).build();
        byte[] encrypted = cipher.encryptBlob(change.toByteArray());
        // The revision-1 state and the same encrypted change are stored on the service together.
        bobSocket.putGroup(groupId, 1, cipher.encryptBlob(state("Family", 60, alice.self(), carol).toByteArray()), encrypted);
        // Only calls recorded after this index belong to this message.
        int before = recorder.calls.size();

        groupMessage(DataMessage.newBuilder().setGroupV2(context(1).setGroupChange(ByteString.copyFrom(encrypted))));

        List<Object[]> calls = recorder.calls.subList(before, recorder.calls.size());
        // The timer change must come as a message record that is also found in the message data,
        // not only as an info message.
        MessageRecord timer = (MessageRecord) calls.stream().filter(c -> c[0].equals("gotMessageRecord")).findFirst().orElseThrow()[1];
        assertEquals(InfoMessage.Type.INFO_TIMER, timer.message().infoMessage().type());
        assertNotNull(db.getMessageData().findByKey(timer.message().key()));
        List<String> infos = calls.stream().filter(c -> c[0].equals("gotInfoMessage"))
                .map(c -> ((InfoMessage) c[3]).type() + " " + String.join(",", ((InfoMessage) c[3]).args())).toList();
        // Expected order: description, title, new member, removed member, role change. carol is
        // not stored locally and shows as a placeholder, bob shows as his number, and the role
        // message carries alice's name and 2.
        assertEquals(List.of("INFO_GROUP_DESCRIPTION about us", "INFO_GROUP_TITLE Family", "INFO_MEMBER_NEW someone we don't know",
                "INFO_MEMBER_REMOVE +4940", "INFO_ROLE_ME " + alice.getSelf().name() + ",2"), infos);
        // The last recorded call must be the group update, with the new title, timer 60 and carol
        // as a member.
        GroupRecord updated = (GroupRecord) calls.get(calls.size() - 1)[1];
        assertEquals("Family", updated.title());
        assertEquals(60, updated.expirationTime());
        assertTrue(updated.members().contains(carol));
    }

    @Test
    void groupCallUpdateAsksWhoIsInTheCall() throws Exception {
        // bob joins the group call first. After a call update with the revision set to 3,
        // getGroupCallMembers must list exactly bob.
        bobSocket.joinGroupCall(groupId);
        groupMessage(DataMessage.newBuilder().setGroupV2(context(0).setRevision(3)).setGroupCallUpdate(DataMessage.GroupCallUpdate.newBuilder().setEraId("1")));
        assertEquals(List.of(bobAci), alice.getWaveCallManager().getGroupCallMembers(groupId));
    }
}
