// Replacement of outside code, written for this project from its callers.
package org.whispersystems.signalservice.api.push;

import java.util.UUID;

import org.whispersystems.signalservice.api.util.UuidUtil;

public abstract class ServiceId {

    private final UUID uuid;

    ServiceId(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getRawUuid() { return uuid; }
    /**
     * A PNI also gives its bare 16 UUID bytes here, while the real library puts a type byte before
     * a PNI's binary form.
     */
    public byte[] toByteArray() { return UuidUtil.toByteString(uuid).toByteArray(); }
    @Override public String toString() { return uuid.toString(); }
    @Override public int hashCode() { return uuid.hashCode(); }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((ServiceId) o).uuid.equals(uuid);
    }

    static UUID parse(String s) {
        try {
            return s == null ? null : UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static final class ACI extends ServiceId {

        private ACI(UUID uuid) {
            super(uuid);
        }

        public static ACI from(UUID uuid) { return new ACI(uuid); }
        public static ACI from(ServiceId id) { return new ACI(id.getRawUuid()); }
        public static ACI parseOrNull(String s) { return parse(s) == null ? null : new ACI(parse(s)); }
    }

    public static final class PNI extends ServiceId {

        private PNI(UUID uuid) {
            super(uuid);
        }

        public static PNI from(UUID uuid) { return new PNI(uuid); }
        public static PNI parseOrNull(String s) { return parse(s) == null ? null : new PNI(parse(s)); }
    }
}
