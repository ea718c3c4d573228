// Replacement of outside code, written for this project from its callers.
package com.gluonhq.snl;

import java.nio.file.Files;
import java.time.Instant;
import java.util.*;

import org.signal.libsignal.protocol.ecc.ECPublicKey;
import org.signal.libsignal.zkgroup.GenericServerSecretParams;
import org.signal.libsignal.zkgroup.backups.*;
import org.whispersystems.signalservice.api.archive.*;
import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.api.push.exceptions.NonSuccessfulResponseCodeException;
import org.whispersystems.signalservice.standin.StandInService;

/** Archive calls of one account; a backup is on CDN 3 at backups/ID/backup, ID its hex backup id. */
public class NetworkAPI {

    private final ServiceId.ACI aci;

    public NetworkAPI(ServiceId.ACI aci) {
        this.aci = aci;
    }

    private interface Op {
        Object run(StandInService s) throws Exception;
    }

    private static String json(Op op) throws NonSuccessfulResponseCodeException {
        try {
            return StandInService.JSON.writeValueAsString(op.run(StandInService.get()));
        } catch (NonSuccessfulResponseCodeException e) {
            throw e;
        } catch (Exception e) {
            throw new NonSuccessfulResponseCodeException(500, e.toString());
        }
    }

    /** Backup id of a valid presentation signed by key, else by the registered key; 403 if not. */
    private static String verify(ArchiveCredentialPresentation p, ECPublicKey key) throws NonSuccessfulResponseCodeException {
        try {
            StandInService s = StandInService.get();
            BackupAuthCredentialPresentation bp = new BackupAuthCredentialPresentation(p.presentation());
            bp.verify(s.secret());
            String id = StandInService.HEX.formatHex(bp.getBackupId());
            byte[] k = key != null ? key.serialize() : s.read("archive/" + id + "/key");
            if (k != null && new ECPublicKey(k).verifySignature(p.presentation(), p.signedPresentation())) {
                return id;
            }
        } catch (Exception e) {
            // answered below
        }
        throw new NonSuccessfulResponseCodeException(403, "Invalid presentation");
    }

    public boolean enableBackup(String requestBase64) throws NonSuccessfulResponseCodeException {
        json(s -> s.write("archive/enabled/" + aci, Base64.getDecoder().decode(requestBase64)));
        return true;
    }

    /** One credential per UTC day from the day of startSec to endSec, receipt level 201. */
    public String getBackupAuthCredentials(long startSec, long endSec) throws NonSuccessfulResponseCodeException {
        return json(s -> {
            byte[] request = s.read("archive/enabled/" + aci);
            if (request == null) {
                throw new NonSuccessfulResponseCodeException(403, "Backups not enabled");
            }
            BackupAuthCredentialRequest r = new BackupAuthCredentialRequest(request);
            GenericServerSecretParams secret = s.secret();
            List<Map<String, Object>> list = new ArrayList<>();
            for (long t = Math.floorDiv(startSec, 86400) * 86400; t <= endSec; t += 86400) {
                list.add(Map.of("credential", r.issueCredential(Instant.ofEpochSecond(t), 201, secret).serialize(), "redemptionTime", t));
            }
            return Map.of("credentials", list);
        });
    }

    public void setArchivePublicKey(ECPublicKey key, ArchiveCredentialPresentation p) throws NonSuccessfulResponseCodeException {
        String id = verify(p, key);
        json(s -> s.write("archive/" + id + "/key", key.serialize()));
    }

    public String getArchive(ArchiveCredentialPresentation p) throws NonSuccessfulResponseCodeException {
        String id = verify(p, null);
        return json(s -> Map.of("cdn", 3, "backupDir", id, "backupName", "backup", "mediaDir", "media",
                "usedSpace", s.read("cdn/3/backups/" + id + "/backup") == null ? 0 : Files.size(s.path("cdn/3/backups/" + id + "/backup"))));
    }

    public String getReadCredentials(ArchiveCredentialPresentation p) throws NonSuccessfulResponseCodeException {
        String id = verify(p, null);
        return json(s -> {
            synchronized (StandInService.LOCK) {
                if (s.read("archive/" + id + "/read") == null) {
                    s.write("archive/" + id + "/read", "Bearer " + StandInService.randomHex(16));
                }
            }
            return Map.of("headers", Map.of("Authorization", s.text("archive/" + id + "/read")));
        });
    }

    public String getArchiveMessageBackupUploadForm(ArchiveCredentialPresentation p) throws NonSuccessfulResponseCodeException {
        String key = "backups/" + verify(p, null) + "/backup";
        return json(s -> Map.of("cdn", 3, "key", key, "headers", Map.of(), "signedUploadLocation", s.path("cdn/3/" + key).toUri().toString()));
    }

    /** Copies an attachment to backups/ID/media/, named by the URL-safe base64 of the media id. */
    public String copyAttachmentMedia(ArchiveCredentialPresentation p, CopyMediaRequest c) throws NonSuccessfulResponseCodeException {
        String id = verify(p, null);
        String mediaId = Base64.getUrlEncoder().withoutPadding().encodeToString(c.mediaId());
        return json(s -> {
            s.write("cdn/3/backups/" + id + "/media/" + mediaId, s.need("cdn/" + c.sourceAttachment().cdn() + "/" + c.sourceAttachment().key()));
            return Map.of("cdn", 3, "mediaId", mediaId);
        });
    }

    public String listMedia(ArchiveCredentialPresentation p) throws NonSuccessfulResponseCodeException {
        String id = verify(p, null);
        String d = "cdn/3/backups/" + id + "/media/";
        return json(s -> {
            List<Map<String, Object>> media = new ArrayList<>();
            for (String name : s.list(d)) {
                media.add(Map.of("cdn", 3, "mediaId", name, "objectLength", Files.size(s.path(d + name))));
            }
            return Map.of("storedMediaObjects", media, "backupDir", id, "mediaDir", "media");
        });
    }
}
