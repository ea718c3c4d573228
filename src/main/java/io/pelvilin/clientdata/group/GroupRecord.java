/*
 * A grp row with its recipient loaded and members decoded; isUnknown stays true until
 * GroupData.update runs, and getMasterKey returns the same value as masterKey().
 */
package io.pelvilin.clientdata.group;

import io.pelvilin.clientdata.recipient.RecipientRecord;
import java.util.List;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.whispersystems.signalservice.api.push.ServiceId;

public record GroupRecord(GroupKey key, RecipientRecord recipient, GroupMasterKey masterKey, String title, String description, int revision,
        List<ServiceId.ACI> members, boolean isUnknown, boolean hideStory, boolean whitelisted, int expirationTime) {

    public GroupMasterKey getMasterKey() { return masterKey; }
}
