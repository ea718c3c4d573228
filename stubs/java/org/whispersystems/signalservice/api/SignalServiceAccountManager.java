// Replacement of outside code, written for this project from its callers.
package org.whispersystems.signalservice.api;

import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.*;

import org.signal.libsignal.protocol.InvalidKeyException;
import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.api.storage.*;
import org.whispersystems.signalservice.internal.push.PushServiceSocket;
import org.whispersystems.signalservice.internal.storage.protos.*;
import org.whispersystems.signalservice.standin.StandInService;

import static org.whispersystems.signalservice.standin.StandInService.HEX;

public class SignalServiceAccountManager {

    private final ServiceId.ACI aci;
    private final PushServiceSocket socket;

    /**
     * The number and password are ignored here, whereas the library uses them as the account's
     * credentials on its push socket.
     */
    public SignalServiceAccountManager(ServiceId.ACI aci, String e164, String password, int deviceId) {
        this.aci = aci;
        this.socket = new PushServiceSocket(aci, deviceId);
    }

    /** The stand-in sends no code: register takes any number. */
    public static void requestVerificationCode(String e164, boolean useVoice) throws IOException {
    }

    public static ServiceId.ACI register(String e164, String password) throws IOException {
        return StandInService.get().register(e164);
    }

    /** Stand-in linking service: a link URL for a new device. */
    public static String requestProvisioningUrl() {
        return "sgnl://linkdevice?uuid=" + UUID.randomUUID();
    }

    /** Completes the link as a primary device would: the account, its number and password, and this device's id. */
    public static String[] awaitProvisioning(String url) throws IOException {
        String number = "+" + (UUID.fromString(url.substring(url.indexOf("uuid=") + 5)).getMostSignificantBits() & 0xFFFFFFFFFFL);
        return new String[]{register(number, null).toString(), number, StandInService.randomHex(16), "2"};
    }

    public PushServiceSocket getSocket() {
        return socket;
    }

    /**
     * The storage key is ignored and the manifest is parsed as stored, whereas the library
     * decrypts the manifest with the StorageKey.
     */
    public Optional<SignalStorageManifest> getStorageManifest(StorageKey key) throws IOException, InvalidKeyException {
        byte[] b = StandInService.get().read("storage/" + aci + "/manifest");
        if (b == null) {
            return Optional.empty();
        }
        ManifestRecord m = ManifestRecord.parseFrom(b);
        List<StorageId> ids = m.getIdentifiersList().stream().map(i -> StorageId.forType(i.getRaw().toByteArray(), i.getTypeValue())).toList();
        return Optional.of(new SignalStorageManifest(m.getVersion(), m.getSourceDevice(), ids));
    }

    public Optional<SignalStorageManifest> getStorageManifestIfDifferentVersion(StorageKey key, long version)
            throws IOException, InvalidKeyException {
        return getStorageManifest(key).filter(m -> m.getVersion() != version);
    }

    /**
     * Records are parsed without decryption, unlike the library, which decrypts each one with the
     * key, and ids with nothing stored are skipped.
     */
    public List<SignalStorageRecord> readStorageRecords(StorageKey key, List<StorageId> ids) throws IOException, InvalidKeyException {
        List<SignalStorageRecord> out = new ArrayList<>();
        for (StorageId id : ids) {
            byte[] b = StandInService.get().read("storage/" + aci + "/" + HEX.formatHex(id.getRaw()));
            if (b != null) {
                out.add(new SignalStorageRecord(id, StorageRecord.parseFrom(b)));
            }
        }
        return out;
    }

    public Optional<SignalStorageManifest> writeStorageRecords(StorageKey key, SignalStorageManifest manifest,
            List<SignalStorageRecord> inserts, List<byte[]> deletes) throws IOException, InvalidKeyException {
        StandInService s = StandInService.get();
        String d = "storage/" + aci + "/";
        synchronized (StandInService.LOCK) {
            Optional<SignalStorageManifest> remote = getStorageManifest(key);
            if (remote.isPresent() && manifest.getVersion() != remote.get().getVersion() + 1) {
                return remote;
            }
            for (byte[] raw : deletes) {
                s.delete(d + HEX.formatHex(raw));
            }
            for (SignalStorageRecord r : inserts) {
                s.write(d + HEX.formatHex(r.getId().getRaw()), r.toProto().toByteArray());
            }
            ManifestRecord.Builder b = ManifestRecord.newBuilder().setVersion(manifest.getVersion()).setSourceDevice(manifest.getSourceDevice());
            for (StorageId id : manifest.getStorageIds()) {
                b.addIdentifiers(ManifestRecord.Identifier.newBuilder().setRaw(ByteString.copyFrom(id.getRaw())).setTypeValue(id.getType()));
            }
            s.write(d + "manifest", b.build().toByteArray());
            return Optional.empty();
        }
    }

    public boolean reserveUsername(byte[] hash) throws IOException {
        return lookupUsername(hash).filter(owner -> !owner.equals(aci)).isEmpty();
    }

    public boolean confirmUsername(byte[] hash) throws IOException {
        synchronized (StandInService.LOCK) {
            return reserveUsername(hash) && StandInService.get().write("usernames/" + HEX.formatHex(hash), aci.toString()) != null;
        }
    }

    public Optional<ServiceId.ACI> lookupUsername(byte[] hash) throws IOException {
        return Optional.ofNullable(ServiceId.ACI.parseOrNull(StandInService.get().text("usernames/" + HEX.formatHex(hash))));
    }
}
