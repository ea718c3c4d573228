/*
 * Turns a decrypted group change into stored records and listener notifications for one group. A
 * timer change is handled first: the new expiration is written to group data, the group is re-read
 * for the listener, and an info message row is inserted, read back and passed on. Description,
 * title, added, removed and role-changed members are only announced to the listener as info
 * messages carrying the given timestamp, and profile key changes are only logged. Member names
 * come from the user service by ACI, with a fixed placeholder for unknown users.
 */
package io.pelvilin.equation;

import com.google.protobuf.ByteString;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.group.GroupData;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.InfoMessage;
import io.pelvilin.clientdata.message.InsertMessageRequest;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.MessageRecord;
import io.pelvilin.equation.user.UserRecord;
import io.pelvilin.equation.user.UserService;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.signal.storageservice.protos.groups.local.DecryptedGroupChange;
import org.signal.storageservice.protos.groups.local.DecryptedMember;
import org.signal.storageservice.protos.groups.local.DecryptedModifyMemberRole;
import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.api.util.UuidUtil;

/*
 * Handles GroupChanges
 */
public class GroupChangeUtil {
    
    private static final Logger LOG = Logger.getLogger(GroupChangeUtil.class.getName());

    private final SqliteStorageBean sqliteStorageBean;
    private final GroupData groupData;
    private final MessagingClient messageListener;
    private final UserService userService;
    private final WaveManager wave;

    public GroupChangeUtil(WaveManager wave, UserService userService, SqliteStorageBean sqliteStorageBean, MessagingClient messageListener) {
        this.sqliteStorageBean = sqliteStorageBean;
        // The group data accessor is fetched once here and reused for every change processed by
        // this instance.
        this.groupData = sqliteStorageBean.getGroupData();
        this.messageListener = messageListener;
        this.userService = userService;
        this.wave = wave;
    }

    /**
     * One change object can hold several kinds of update, and each produces its own notification
     * in a fixed order: timer, description, title, new members, removed members, then role
     * changes. The timestamp is passed through unchanged to every info message.
     */
    void process(DecryptedGroupChange change, UserDbRecord sender, RecipientRecord groupRecipient, long timestamp) {
        
        LOG.finer("Process change " + change);
        if (change.hasNewTimer()) {
            LOG.info("new timer!");

            int duration = change.getNewTimer().getDuration();
            GroupRecord group = groupData.getGroupByRecipientKey(groupRecipient.key());
            // The group must already be stored under this recipient key, since its group key is
            // needed for the update.
            groupData.modifyExpirationTime(group.key(), duration);

            // Re-read after the update so the listener receives the record with the new duration
            // rather than the one fetched before it.
            group = groupData.getGroupByRecipientKey(groupRecipient.key());
            messageListener.updateGroupRecord(group);

            InfoMessage infoMessage = wave.createTimerInfoMessage(duration, sender.aci());
            InsertMessageRequest insert = new InsertMessageRequest();
            insert.setInfoMessage(infoMessage);
            insert.setSenderKey(sender.key());
            // The row carries no text content; the timer change is described by the info message
            // set above.
            insert.setContent("");
            insert.setReceiverKey(groupRecipient.key());
            // Received time comes from the local clock, while the sent timestamp keeps the value
            // passed into this method.
            insert.setReceivedTimestamp(System.currentTimeMillis());
            insert.setTimestamp(timestamp);
            MessageKey insertedKey = sqliteStorageBean.getMessageData().insertMessage(insert);

            // Read the row back so the listener gets the stored record with its key.
            MessageDbRecord messageDbRecord = sqliteStorageBean.getMessageData().findByKey(insertedKey);
            MessageRecord messageRecord = wave.getMessageRecordFromDb(messageDbRecord);
            messageListener.gotMessageRecord(messageRecord);

            LOG.info("Message sent");
        }
        
        if (change.hasNewDescription()) {
            String desc = change.getNewDescription().getValue();
            InfoMessage infoMessage = new InfoMessage(InfoMessage.Type.INFO_GROUP_DESCRIPTION, new String[] {desc});
            messageListener.gotInfoMessage(groupRecipient, timestamp, infoMessage);
        }
        if (change.hasNewTitle()) {
            String title = change.getNewTitle().getValue();
            InfoMessage infoMessage = new InfoMessage(InfoMessage.Type.INFO_GROUP_TITLE, new String[] {title});
            messageListener.gotInfoMessage(groupRecipient, timestamp, infoMessage);
        }
        List<DecryptedMember> newMembers = change.getNewMembersList();
        for (DecryptedMember member: newMembers) {
            String memberName = getMemberNameFromByteString(member.getAciBytes());
            InfoMessage infoMessage = new InfoMessage(InfoMessage.Type.INFO_MEMBER_NEW, new String[] {memberName});
            messageListener.gotInfoMessage(groupRecipient, timestamp, infoMessage);

        }
        List<ByteString> removedMembers = change.getDeleteMembersList();
        for (ByteString member: removedMembers) {
            String memberName = getMemberNameFromByteString(member);
            InfoMessage infoMessage = new InfoMessage(InfoMessage.Type.INFO_MEMBER_REMOVE, new String[] {memberName});
            messageListener.gotInfoMessage(groupRecipient, timestamp, infoMessage);
        }
        List<DecryptedModifyMemberRole> modroles = change.getModifyMemberRolesList();
        for (DecryptedModifyMemberRole role: modroles) {
            String memberName = getMemberNameFromByteString(role.getAciBytes());
            // The role is passed as its numeric protobuf value turned into a string, so a role
            // value of 2 becomes the argument "2" after the member name.
            InfoMessage infoMessage = new InfoMessage(InfoMessage.Type.INFO_ROLE_ME, new String[] {memberName, Integer.toString(role.getRoleValue())});
            messageListener.gotInfoMessage(groupRecipient, timestamp, infoMessage);
        }
        List<DecryptedMember> modprofiles = change.getModifiedProfileKeysList();
        for (DecryptedMember dm: modprofiles) {
            // Profile key changes produce no message; only a finest-level log of the raw ACI bytes
            // is written.
            LOG.finest("PK changed for member with aci bytes = " + Arrays.toString(dm.getAciBytes().toByteArray()));
        }
    }

    /**
     * The bytes are read as a UUID and looked up as an ACI; a user the service does not know
     * yields the placeholder text instead of an error.
     */
    private String getMemberNameFromByteString(ByteString bs) {
        UUID uuid = UuidUtil.fromByteString(bs);
        return userService.getUserByAci(ServiceId.ACI.from(uuid)).map(UserRecord::name).orElse("someone we don't know");
    }

    /**
     * Announces a group with an info message that has no arguments; unlike the timer path, nothing
     * is written to storage.
     */
    void announceNewGroup(RecipientRecord groupRecipient, long timestamp) {
        InfoMessage infoMessage = new InfoMessage(InfoMessage.Type.INFO_GROUP_NEW_ME, new String[]{});
        messageListener.gotInfoMessage(groupRecipient, timestamp, infoMessage);
    }

}
