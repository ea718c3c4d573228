/*
 * Immutable snapshot of this client's own account: its ACI, phone number, username, username link
 * and whether stories are enabled. Every field is final and set once in the constructor.
 */
package io.pelvilin.equation.model;

import io.pelvilin.clientdata.keyvalue.UsernameLink;

import org.whispersystems.signalservice.api.push.ServiceId;

/**
 * The account of this client.
 */
public class Account {

    private final ServiceId.ACI aci;
    private final String number;
    private final String username;
    private final UsernameLink usernameLink;
    private final boolean storiesEnabled;

    /**
     * The arguments are stored as given, with no null or format checks.
     */
    public Account(ServiceId.ACI aci, String number, String username, UsernameLink usernameLink, boolean storiesEnabled) {
        this.aci = aci;
        this.number = number;
        this.username = username;
        this.usernameLink = usernameLink;
        this.storiesEnabled = storiesEnabled;
    }

    public ServiceId.ACI getAci() { return aci; }
    public String getNumber() { return number; }
    public String getUsername() { return username; }
    public UsernameLink getUsernameLink() { return usernameLink; }
    public boolean isStoriesEnabled() { return storiesEnabled; }
}
