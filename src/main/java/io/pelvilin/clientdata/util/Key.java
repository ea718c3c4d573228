/*
 * Marks record keys backed by a UUID, which Db binds as text.
 */
package io.pelvilin.clientdata.util;

import java.util.UUID;

public interface Key {

    UUID uuid();
}
