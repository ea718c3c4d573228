/*
 * Lists the phone-number sharing states, stored by name in the user table.
 */
package io.pelvilin.clientdata.user;

public enum PhoneNumberSharing { UNKNOWN, EVERYBODY, NOBODY }
