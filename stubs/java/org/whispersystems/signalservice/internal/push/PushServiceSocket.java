// Replacement of outside code, written for this project from its callers.
package org.whispersystems.signalservice.internal.push;

import java.io.*;
import java.nio.file.Files;
import java.security.*;
import java.util.*;
import java.util.concurrent.atomic.AtomicLong;

import org.signal.libsignal.zkgroup.profiles.ProfileKey;
import org.whispersystems.signalservice.api.archive.ArchiveMessageBackupUploadFormResponse;
import org.whispersystems.signalservice.api.messages.*;
import org.whispersystems.signalservice.api.profiles.SignalServiceProfile;
import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.api.push.exceptions.*;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.Envelope;
import org.whispersystems.signalservice.internal.util.concurrent.*;
import org.whispersystems.signalservice.standin.StandInService;

import static org.whispersystems.signalservice.standin.StandInService.HEX;

public class PushServiceSocket {

    private static final AtomicLong SEQ = new AtomicLong();
    private final ServiceId.ACI aci;

    public PushServiceSocket(ServiceId.ACI aci, int deviceId) {
        this.aci = aci;
    }

    public interface ProgressListener {
        void onAttachmentProgress(long total, long progress);
    }

    private static StandInService s() {
        return StandInService.get();
    }

    public boolean accountExists() {
        return s().accountExists(aci);
    }

    public void sendEnvelope(ServiceId to, Envelope envelope) throws IOException {
        if (!s().accountExists(to)) {
            throw new NonSuccessfulResponseCodeException(404, "Unknown account " + to);
        }
        s().write(String.format("queue/%s/%013d%06d", to, System.currentTimeMillis(), SEQ.incrementAndGet() % 1000000), envelope.toByteArray());
    }

    /**
     * Each envelope is deleted as soon as it is read, while the service keeps messages until they
     * are acknowledged.
     */
    public List<Envelope> getMessages() throws IOException {
        String d = "queue/" + aci + "/";
        List<Envelope> out = new ArrayList<>();
        synchronized (StandInService.LOCK) {
            for (String name : s().list(d)) {
                out.add(Envelope.parseFrom(s().read(d + name)));
                s().delete(d + name);
            }
        }
        return out;
    }

    /**
     * The profile key is ignored and the stored profile is returned as it is. The real client asks
     * for the profile version that matches the key.
     */
    public ListenableFuture<SignalServiceProfile> retrieveVersionedProfile(ServiceId.ACI target, ProfileKey key, Optional<?> unused) {
        SettableFuture<SignalServiceProfile> f = new SettableFuture<>();
        try {
            f.set(StandInService.JSON.readValue(s().need("profiles/" + target), SignalServiceProfile.class));
        } catch (IOException e) {
            f.setException(e);
        }
        return f;
    }

    public void setProfile(SignalServiceProfile profile) throws IOException {
        s().write("profiles/" + aci, StandInService.JSON.writeValueAsBytes(profile));
    }

    public String uploadAvatar(byte[] data) throws IOException {
        String path = "profiles/" + StandInService.randomHex(16);
        s().write("cdn/0/" + path, data);
        return path;
    }

    private static byte[] cdn(int cdn, String path, Map<String, String> headers) throws IOException {
        if (path.startsWith("backups/")) {
            String token = s().text("archive/" + path.split("/")[1] + "/read");
            if (token == null || headers == null || !token.equals(headers.get("Authorization"))) {
                throw new NonSuccessfulResponseCodeException(403, "Not authorized for " + path);
            }
        }
        return s().need("cdn/" + cdn + "/" + path);
    }

    /**
     * maxSize and listener are ignored: the whole file is read into memory and no progress is
     * reported. The real client stops once a response is larger than maxSize.
     */
    public void downloadFromCdn(OutputStream os, long offset, int cdnNumber, String path, long maxSize,
            ProgressListener listener, Map<String, String> headers) throws PushNetworkException, MissingConfigurationException, IOException {
        byte[] data = cdn(cdnNumber, path, headers);
        os.write(data, (int) offset, data.length - (int) offset);
        os.flush();
    }

    /**
     * The data is stored as given and is not encrypted under key. The digest covers the plain
     * bytes, while in the real protocol it covers the encrypted, padded upload.
     */
    public SignalServiceAttachmentPointer uploadAttachment(byte[] data, String contentType, String fileName) throws IOException {
        String id = StandInService.randomHex(16);
        byte[] key = new byte[64];
        StandInService.RANDOM.nextBytes(key);
        s().write("cdn/3/" + id, data);
        try {
            return new SignalServiceAttachmentPointer(3, new SignalServiceAttachmentRemoteId(id), contentType, key,
                    data.length, MessageDigest.getInstance("SHA-256").digest(data), null, 0, fileName, 0, 0, null, null);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public void retrieveAttachment(SignalServiceAttachmentPointer pointer, File destination) throws IOException {
        Files.write(destination.toPath(), cdn(pointer.getCdnNumber(), pointer.getRemoteId().getV3(), null));
    }

    public String getResumableUploadUrl(ArchiveMessageBackupUploadFormResponse form) throws IOException {
        return form.signedUploadLocation;
    }

    /**
     * url is ignored, and the bytes go straight to the form's cdn and key rather than being sent
     * to that location.
     */
    public void uploadBackupFile(ArchiveMessageBackupUploadFormResponse form, String url, InputStream data, long length) throws IOException {
        s().write("cdn/" + form.cdn + "/" + form.key, data.readNBytes((int) length));
    }

    public byte[] getGroup(byte[] groupId) throws IOException {
        return s().need("groups/" + HEX.formatHex(groupId) + "/state");
    }

    public void putGroup(byte[] groupId, int revision, byte[] encryptedState, byte[] encryptedChange) throws IOException {
        String d = "groups/" + HEX.formatHex(groupId) + "/";
        if (encryptedChange != null) {
            s().write(d + revision, encryptedChange);
        }
        s().write(d + "state", encryptedState);
    }

    public byte[] getGroupChange(byte[] groupId, int revision) throws IOException {
        return s().need("groups/" + HEX.formatHex(groupId) + "/" + revision);
    }

    public List<ServiceId.ACI> peekGroupCall(byte[] groupId) throws IOException {
        return s().list("calls/" + HEX.formatHex(groupId)).stream().map(ServiceId.ACI::parseOrNull).toList();
    }

    public void joinGroupCall(byte[] groupId) throws IOException {
        s().write("calls/" + HEX.formatHex(groupId) + "/" + aci, new byte[0]);
    }
}
