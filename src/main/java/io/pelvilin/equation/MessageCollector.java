/*
 * Deletes expired messages when asked: each trigger passes the current wall-clock time to the
 * message store's deleteExpired. Nothing in this class runs it on a schedule.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;

/**
 * Removes the messages whose expire time is up.
 */
public class MessageCollector {

    private final SqliteStorageBean storageBean;

    public MessageCollector(SqliteStorageBean storageBean) {
        this.storageBean = storageBean;
    }

    public void trigger() {
        storageBean.getMessageData().deleteExpired(System.currentTimeMillis());
    }
}
