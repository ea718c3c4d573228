/*
 * One badge row: its owning user and the badge's id, category, name and description.
 */
package io.pelvilin.clientdata.badge;

import io.pelvilin.clientdata.user.UserKey;

public record BadgeRecord(BadgeKey key, UserKey userKey, String badgeId, String category, String name, String description) {
}
