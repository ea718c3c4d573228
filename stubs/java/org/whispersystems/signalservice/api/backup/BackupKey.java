// Replacement of outside code, written for this project from its callers.
package org.whispersystems.signalservice.api.backup;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.whispersystems.signalservice.api.push.ServiceId;

public final class BackupKey {

    private final byte[] key;

    public BackupKey(byte[] key) {
        this.key = key;
    }

    public byte[] serialize() {
        return key.clone();
    }

    public KeyMaterial deriveSecrets(ServiceId.ACI aci) {
        // The HKDF labels are this project's own, so the ids and keys derived here differ from
        // those of the library's BackupKey.
        return material(hkdf(key, "Equation backup id", aci.toByteArray(), 16), "Equation backup keys");
    }

    public KeyMaterial deriveMediaSecrets(byte[] digest) {
        return material(hkdf(key, "Equation media id", digest, 16), "Equation media keys");
    }

    private KeyMaterial material(byte[] id, String info) {
        byte[] k = hkdf(key, info, id, 80);
        return new KeyMaterial(id, Arrays.copyOfRange(k, 0, 32), Arrays.copyOfRange(k, 32, 64), Arrays.copyOfRange(k, 64, 80));
    }

    public record KeyMaterial(byte[] id, byte[] macKey, byte[] cipherKey, byte[] iv) {}

    /** HKDF-SHA256 (RFC 5869) with a zero salt; info is the label followed by context. */
    public static byte[] hkdf(byte[] ikm, String label, byte[] context, int length) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(new byte[32], "HmacSHA256"));
            mac.init(new SecretKeySpec(mac.doFinal(ikm), "HmacSHA256"));
            byte[] out = new byte[length];
            byte[] t = new byte[0];
            for (int i = 1, pos = 0; pos < length; i++, pos += t.length) {
                mac.update(t);
                mac.update(label.getBytes(StandardCharsets.UTF_8));
                mac.update(context);
                t = mac.doFinal(new byte[] {(byte) i});
                System.arraycopy(t, 0, out, pos, Math.min(t.length, length - pos));
            }
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
