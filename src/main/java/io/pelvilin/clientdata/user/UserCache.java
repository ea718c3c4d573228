/*
 * Tracks which stored user is this account's own. It keeps that user's key as UUID text under
 * "self_user" in the account key-value store and resolves it through UserData.
 */
package io.pelvilin.clientdata.user;

import io.pelvilin.clientdata.keyvalue.KeyValueData;
import java.util.UUID;

public class UserCache {

    private final KeyValueData account;
    private final UserData users;

    public UserCache(KeyValueData account, UserData users) {
        this.account = account;
        this.users = users;
    }

    public UserDbRecord getSelf() {
        String self = account.getString("self_user");
        // Gives null until setSelf has run. Otherwise it parses the stored text as a UUID and
        // looks the user up, which can also give null.
        return self == null ? null : users.findByKey(new UserKey(UUID.fromString(self)));
    }

    public void setSelf(UserKey key) { account.putString("self_user", key.toString()); }
}
