package io.pelvilin.equation.model;

import io.pelvilin.clientdata.attachment.AttachmentRecord;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.equation.user.UserRecord;

import java.util.List;

/**
 * A stored message as the user interface shows it: the row, its sender and its attachments.
 */
public record MessageRecord(MessageDbRecord message, UserRecord sender, List<AttachmentRecord> attachments) {
}
