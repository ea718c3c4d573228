/*
 * A system notice inside a message: its kind plus string arguments.
 */
package io.pelvilin.clientdata.message;

public record InfoMessage(Type type, String[] args) {

    public enum Type { INFO_TIMER, INFO_GROUP_NEW_ME, INFO_GROUP_TITLE, INFO_GROUP_DESCRIPTION, INFO_MEMBER_NEW, INFO_MEMBER_REMOVE, INFO_ROLE_ME }
}
