/*
 * Reads and writes typed values in the kv table under one fixed namespace, so instances with
 * different namespaces can reuse key names without clashing.
 */
package io.pelvilin.clientdata.keyvalue;

import io.pelvilin.clientdata.util.Db;

public class KeyValueData {

    private static final String GET = "SELECT v FROM kv WHERE ns = ? AND k = ?";
    private final Db db;
    private final String ns;

    public KeyValueData(Db db, String ns) {
        this.db = db;
        this.ns = ns;
    }

    /**
     * INSERT OR REPLACE drops any row that clashes on a unique key, so a later put replaces the
     * earlier value.
     */
    private void put(String key, Object value) { db.update("INSERT OR REPLACE INTO kv VALUES (?, ?, ?)", ns, key, value); }
    /**
     * Returns null when no row exists.
     */
    public byte[] getBlob(String key) { return db.one(GET, rs -> rs.getBytes(1), ns, key); }
    public void putBlob(String key, byte[] value) { put(key, value); }
    public String getString(String key) { return db.one(GET, rs -> rs.getString(1), ns, key); }
    public void putString(String key, String value) { put(key, value); }

    public long getLong(String key, long def) {
        Long v = db.one(GET, rs -> rs.getLong(1), ns, key);
        // def applies only when no row exists; a stored NULL reads as 0 through getLong.
        return v == null ? def : v;
    }

    public void putLong(String key, long value) { put(key, value); }
    public byte[] getMasterKey() { return getBlob("master_key"); }
    public void setMasterKey(byte[] masterKey) { putBlob("master_key", masterKey); }

    public Preferences getPreferences() {
        // Each flag is on when unset; a stored 0 turns it off and any other number leaves it on.
        return new Preferences(getLong("read_receipts", 1) != 0, getLong("typing_indicators", 1) != 0, getLong("stories_enabled", 1) != 0);
    }
}
