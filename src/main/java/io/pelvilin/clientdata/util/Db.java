/*
 * Prepares a statement for each call, binds the parameters, runs it and closes it again.
 * Parameters are converted on binding: Key to its UUID, UUID to text, enum to its name. Row
 * lambdas then read result columns by position. update and list are synchronized on the Db, so
 * statements from different threads take turns on the one connection, and one goes through list.
 */
package io.pelvilin.clientdata.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

/** Runs all SQL on one connection; SQLExceptions become IllegalStateException. */
public class Db {

    /**
     * Maps the current result row, like a function that is allowed to throw SQLException, which
     * list then wraps.
     */
    public interface Row<T> {
        T map(ResultSet rs) throws SQLException;
    }

    private final Connection connection;

    public Db(Connection connection) { this.connection = connection; }

    public synchronized int update(String sql, Object... p) {
        try (PreparedStatement ps = prepare(sql, p)) {
            // Returns the number of rows changed, which is 0 when INSERT OR IGNORE skips the row
            // or an UPDATE matches nothing.
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized <T> List<T> list(String sql, Row<T> m, Object... p) {
        // The statement and the result set both close on exit, even when a mapper throws.
        try (PreparedStatement ps = prepare(sql, p); ResultSet rs = ps.executeQuery()) {
            List<T> l = new ArrayList<>();
            while (rs.next()) {
                l.add(m.map(rs));
            }
            return l;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Not synchronized itself, but it goes through list, which is. It maps every matching row and
     * returns the first, or null when there is none.
     */
    public <T> T one(String sql, Row<T> m, Object... p) {
        List<T> l = list(sql, m, p);
        return l.isEmpty() ? null : l.get(0);
    }

    /**
     * Keys are stored as UUID text. A null column gives a null key, and malformed text throws
     * IllegalArgumentException from UUID.fromString, which list does not wrap.
     */
    public static <K> K key(ResultSet rs, int column, Function<UUID, K> f) throws SQLException {
        String s = rs.getString(column);
        return s == null ? null : f.apply(UUID.fromString(s));
    }

    private PreparedStatement prepare(String sql, Object... p) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(sql);
        for (int i = 0; i < p.length; i++) {
            // A Key binds as its UUID, so keys and plain UUIDs are stored the same way. Enums bind
            // by name, the form mappers read back with valueOf. Other values, null included, go to
            // setObject unchanged, at 1-based index i + 1.
            Object v = p[i] instanceof Key k ? k.uuid() : p[i];
            ps.setObject(i + 1, v instanceof UUID ? v.toString() : v instanceof Enum<?> e ? e.name() : v);
        }
        return ps;
    }
}
