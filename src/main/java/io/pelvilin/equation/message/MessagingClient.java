/*
 * Callback interface through which incoming messages, info notices, typing and receipt events,
 * group updates, remote deletions and timer changes reach the user interface. Every method returns
 * void, so events only flow towards the listener.
 */
package io.pelvilin.equation.message;

import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.InfoMessage;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.equation.model.MessageRecord;

import java.util.List;

/**
 * The listener that the user interface hands to setMessageListener.
 */
public interface MessagingClient {

    void gotMessageRecord(MessageRecord record);

    void gotInfoMessage(RecipientRecord recipient, long timestamp, InfoMessage infoMessage);

    void gotTypingAction(RecipientKey sender, RecipientKey channel, boolean started, boolean stopped);

    /**
     * In Example, any call of this method counts down the latch that lets the program exit.
     */
    void gotReceiptMessage(RecipientKey sender, RecipientKey channel, int type, List<Long> timestamps, long timestamp);

    void updateGroupRecord(GroupRecord group);

    void messageRemotelyDeleted(MessageRecord record);

    void gotRecipientExpirationUpdate(RecipientKey recipient, int expireTimer);
}
