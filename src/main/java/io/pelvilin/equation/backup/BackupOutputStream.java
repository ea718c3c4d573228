package io.pelvilin.equation.backup;

import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedOutputStream;
import java.security.GeneralSecurityException;
import java.util.zip.GZIPOutputStream;

import javax.crypto.CipherOutputStream;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.thoughtcrime.securesms.backup.v2.proto.Backup;
import org.whispersystems.signalservice.api.backup.BackupKey;

/**
 * Writes a backup into a pipe: 4-byte big-endian length + protobuf blocks, BackupInfo first,
 * gzipped, AES-CBC encrypted, followed by the 32-byte HMAC-SHA256 of the encrypted bytes.
 */
public class BackupOutputStream {

    private final BackupKey.KeyMaterial keys;
    /**
     * The reader takes the backup from the connected other end of this pipe.
     */
    private final PipedOutputStream pipe = new PipedOutputStream();
    private DataOutputStream out;

    public BackupOutputStream(BackupKey.KeyMaterial keys) {
        this.keys = keys;
    }

    public PipedOutputStream getPipedOutputStream() {
        return pipe;
    }

    /**
     * Must run before any write; until then out is null.
     */
    public void init() throws IOException {
        Mac mac;
        try {
            mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(keys.macKey(), "HmacSHA256"));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        // everything that reaches the pipe goes through the mac; closing appends it
        OutputStream macOut = new FilterOutputStream(pipe) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                mac.update(b, off, len);
                pipe.write(b, off, len);
            }

            @Override
            public void write(int b) throws IOException {
                // Single bytes go through the array write so the mac sees them too.
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void close() throws IOException {
                // The mac itself bypasses mac.update, so it covers only the encrypted bytes before
                // it.
                pipe.write(mac.doFinal());
                pipe.close();
            }
        };
        // Order is data, gzip, cipher, mac, pipe: compression runs before encryption and the mac
        // covers the ciphertext.
        out = new DataOutputStream(new GZIPOutputStream(
                new CipherOutputStream(macOut, BackupExporter.createCipherFromKeyMaterial(keys, false))));
    }

    public void writeBackupInfo(Backup.BackupInfo backupInfo) throws IOException {
        write(backupInfo.toByteArray());
    }

    public void writeFrame(Backup.Frame frame) throws IOException {
        write(frame.toByteArray());
    }

    private void write(byte[] block) throws IOException {
        // DataOutputStream writes the length as 4 big-endian bytes, matching how readers use
        // readInt.
        out.writeInt(block.length);
        out.write(block);
    }

    public void done() throws IOException {
        // Closing the chain finishes the gzip trailer and the cipher's last block, then appends
        // the mac.
        out.close();
    }

    /** Ends the stream without its mac, so the reader sees a broken backup. */
    public void closeWithException() {
        try {
            // Closes the pipe directly, so macOut.close never runs and no mac is appended.
            pipe.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
