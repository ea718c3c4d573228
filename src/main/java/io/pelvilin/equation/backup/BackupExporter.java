/*
 * Creates, uploads, downloads and opens encrypted message backups held by a remote archive
 * service. A backup key derived from the account's master key drives every step: it seeds the
 * credential request, signs each credential presentation, and yields the AES and HMAC secrets for
 * the backup file. Most service calls first go through createPresentationData, which needs today's
 * credential from the static timeCredentials map and fetches a fresh batch when it is missing.
 * Export writes frames on a background thread into a pipe whose reading end uploadBackup buffers
 * and sends. Import downloads to a temp file, checks the trailing HMAC, then decrypts and gunzips.
 */
package io.pelvilin.equation.backup;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.gluonhq.snl.NetworkAPI;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.attachment.AttachmentRecord;
import io.pelvilin.clientdata.channel.ChannelRecord;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.equation.WaveManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.ecc.Curve;
import org.signal.libsignal.protocol.ecc.ECPrivateKey;
import org.signal.libsignal.protocol.ecc.ECPublicKey;
import org.signal.libsignal.zkgroup.GenericServerPublicParams;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.VerificationFailedException;
import org.signal.libsignal.zkgroup.backups.BackupAuthCredential;
import org.signal.libsignal.zkgroup.backups.BackupAuthCredentialRequest;
import org.signal.libsignal.zkgroup.backups.BackupAuthCredentialRequestContext;
import org.signal.libsignal.zkgroup.backups.BackupAuthCredentialResponse;
import org.thoughtcrime.securesms.backup.v2.proto.Backup;
import org.whispersystems.signalservice.api.archive.ArchiveCredentialPresentation;
import org.whispersystems.signalservice.api.archive.ArchiveGetBackupInfoResponse;
import org.whispersystems.signalservice.api.archive.ArchiveMessageBackupUploadFormResponse;
import org.whispersystems.signalservice.api.archive.ArchiveReadCredentials;
import org.whispersystems.signalservice.api.archive.CopyMediaRequest;
import org.whispersystems.signalservice.api.archive.RemoteAttachment;
import org.whispersystems.signalservice.api.backup.BackupKey;
import org.whispersystems.signalservice.api.kbs.MasterKey;
import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.api.push.exceptions.MissingConfigurationException;
import org.whispersystems.signalservice.api.push.exceptions.NonSuccessfulResponseCodeException;
import org.whispersystems.signalservice.api.push.exceptions.PushNetworkException;
import org.whispersystems.signalservice.internal.crypto.PaddingInputStream;
import org.whispersystems.signalservice.internal.push.PushServiceSocket;

/**
 * Every instance shares the static credential cache, so credentials fetched through one instance
 * serve all others in the same JVM.
 */
public class BackupExporter {

    private static final Logger LOG = Logger.getLogger(BackupExporter.class.getName());
    private final WaveManager wave;
    private final SqliteStorageBean sqliteStorageBean;
    /**
     * Turns stored account, contact, group, chat and message records into backup frames; built in
     * the constructor from the same storage bean.
     */
    private final Converter converter;
    
    /**
     * Keyed by each credential's redemption time in epoch seconds; lookups use the start of the
     * current UTC day, so only credentials issued for a UTC midnight can be found.
     */
    static Map<Long, ArchiveServiceCredential> timeCredentials = new HashMap<>();
    
    /** The archive service's public params; the system property equation.backup.publicParams points elsewhere. */
    private String backupServerPublicParam = System.getProperty("equation.backup.publicParams", "AJwNSU55fsFCbgaxGRD11wO1juAs8Yr5GF8FPlGzzvdJJIKH5/4CC7ZJSOe3yL2vturVaRU2Cx0n751Vt8wkj1bozK3CBV1UokxV09GWf+hdVImLGjXGYLLhnI1J2TWEe7iWHyb553EEnRb5oxr9n3lUbNAJuRmFM7hrr0Al0F0wrDD4S8lo2mGaXe0MJCOM166F8oYRQqpFeEHfiLnxA1O8ZLh7vMdv4g9jI5phpRBTsJ5IjiJrWeP0zdIGHEssUeprDZ9OUJ14m0v61eYJMKsf59Bn+mAT2a7YfB+Don9O");
    
    /**
     * Carries every archive-service request except the CDN transfers, which go through the
     * sender's PushServiceSocket.
     */
    private final NetworkAPI networkAPI;
    
    public BackupExporter(WaveManager wave, SqliteStorageBean sqliteStorageBean, NetworkAPI networkAPI){
        this.wave = wave;
        this.sqliteStorageBean = sqliteStorageBean;
        this.networkAPI = networkAPI;
        converter = new Converter(sqliteStorageBean);
    }
     
    /**
     * Sends a backup credential request built from the backup key and our own UUID, serialized and
     * Base64-encoded. Returns the service's answer, or false when the response code is not
     * successful; getBackup calls this after a 403.
     */
    public boolean enableBackup() {
        LOG.info("ask network to enable backup");
        BackupAuthCredentialRequestContext requestContext = createBackupRequestContext();
        BackupAuthCredentialRequest request = requestContext.getRequest();
        String contextString = Base64.getEncoder().encodeToString(request.serialize());
        
        try {
            boolean response = networkAPI.enableBackup(contextString);
            LOG.info("Response from networkAPI = " + response);
            return response;
        } catch (NonSuccessfulResponseCodeException ex) {
            LOG.log(Level.SEVERE, null, ex);
            return false;
        }
    }
    
    /**
     * Fetches credentials for a window that starts at today's UTC midnight and ends six days
     * later, e.g. a start S gives an end of S + 518400 seconds. The JSON is parsed with Jackson
     * and each credential is cached under its redemption time, a later one replacing an earlier
     * one with the same time.
     */
    public ArchiveServiceCredentialsResponse getAuthCredentials() 
            throws JsonProcessingException, NonSuccessfulResponseCodeException {
             
            LocalDate utcTime = LocalDate.now(ZoneOffset.UTC);
            LocalDateTime startOfDay = utcTime.atStartOfDay();
            // This midnight value in epoch seconds is the same key getCredentialsForToday
            // computes, so today's credential is stored where it is looked up.
            long startTime = startOfDay.toEpochSecond(ZoneOffset.UTC);
            long endTime = startTime + 86400*6;
            String response = networkAPI.getBackupAuthCredentials(startTime, endTime);
            LOG.finest("Response from networkAPI = " + response);
            ObjectMapper  objectMapper = new ObjectMapper();
            ArchiveServiceCredentialsResponse answer = 
                    objectMapper.readValue(response, ArchiveServiceCredentialsResponse.class);
            System.err.println("Number of credentials = " + answer.credentials.length);
            for (ArchiveServiceCredential credential : answer.credentials) {
                timeCredentials.put(credential.getRedemptionTime(), credential);
            }
            return answer;
    }

    /**
     * Turns today's cached credential into a presentation the archive service accepts. The stored
     * response is checked against a request context and the server public params to give a
     * credential, which is presented and then signed with the backup key read as a curve private
     * key. Returns null when the credential fails to verify or the key can't be decoded; a missing
     * credential instead throws IllegalArgumentException, which the catch blocks here do not
     * handle.
     */
    public CredentialPresentationData createPresentationData() throws NonSuccessfulResponseCodeException {
        try {
            ArchiveServiceCredential credentials = getCredentialsForToday();
            if (credentials == null) {
                LOG.severe("Couldn't get valid backupcredentials for today, bailing");
                throw new IllegalArgumentException();
            }
            byte[] serviceAuthBytes = credentials.getCredential();
            // A new context is built from the same backup key and UUID that enableBackup uses for
            // its request.
            BackupAuthCredentialRequestContext requestContext = createBackupRequestContext();
            BackupAuthCredentialResponse backupAuthResponse = new BackupAuthCredentialResponse(serviceAuthBytes);
            byte[] decode = Base64.getDecoder().decode(backupServerPublicParam);
            GenericServerPublicParams genericServerPublicParams = new GenericServerPublicParams(decode);
            BackupAuthCredential backupAuthCredential = requestContext.receiveResponse(backupAuthResponse, genericServerPublicParams,201);
            // The serialized backup key is read directly as a curve private key; setPublicKey
            // registers the matching public key, against which the signature made below can be
            // checked.
            ECPrivateKey privateKey = Curve.decodePrivatePoint(getBackupKey().serialize());
            byte[] presentation = backupAuthCredential.present(genericServerPublicParams).serialize();
            byte[] signedPresentation = privateKey.calculateSignature(presentation);
            LOG.info("got presentation and signedPresentation data");
            return new CredentialPresentationData(presentation, signedPresentation);
        } catch (InvalidInputException | VerificationFailedException ex) {
            LOG.log(Level.SEVERE, null, ex);
        } catch (InvalidKeyException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Opens a local file laid out like a downloaded backup, skipping every network step.
     */
    public InputStream getBackup(Path path) throws IOException, NoSuchAlgorithmException, java.security.InvalidKeyException {
        return getBackupInputStream(path);
    }
    
    /**
     * Downloads and opens the current remote backup. Backup info gives the CDN number, directory
     * and name, read credentials give the Authorization header, and the file is streamed into a
     * temp file before getBackupInputStream verifies and decrypts it. Returns null when no
     * presentation is available, on CDN network or configuration errors, on JSON errors or on an
     * unsuccessful response code.
     */
    public InputStream getBackup() throws IOException, NoSuchAlgorithmException, java.security.InvalidKeyException {
        try {
            CredentialPresentationData creddata = createPresentationData();
            if (creddata == null) {
                return null;
            }
            ArchiveCredentialPresentation cred = new ArchiveCredentialPresentation(
                    creddata.presentationData, creddata.signedPresentationData);
            String res = networkAPI.getArchive(cred);
            ObjectMapper objectMapper = new ObjectMapper();
            ArchiveGetBackupInfoResponse resp = 
                    objectMapper.readValue(res, ArchiveGetBackupInfoResponse.class);
            String readCredentials = networkAPI.getReadCredentials(cred);
            ArchiveReadCredentials arc = objectMapper.readValue(readCredentials, ArchiveReadCredentials.class);
            String authHeader = arc.headers.get("Authorization");
            PushServiceSocket socket = wave.sender.getSocket();
            // E.g. backupDir "d" and backupName "n" give the CDN path "backups/d/n".
            String path = "backups/" + resp.backupDir + "/" + resp.backupName;
            try {
                Path tmpPath = Files.createTempFile("backup", "");
                File tmp = tmpPath.toFile();
                // The download and the stripped copy made later are both temp files removed only
                // when the JVM exits.
                tmp.deleteOnExit();
                // The output stream is closed before the file is read back, so every downloaded
                // byte is on disk when the tag and body are read.
                try (OutputStream os = new FileOutputStream(tmp)) {
                    socket.downloadFromCdn(os, 0, resp.cdn, path, 10_000_000, null, Map.of("Authorization", authHeader));
                }
                return getBackupInputStream(tmpPath);
            } catch (PushNetworkException ex) {
                LOG.log(Level.SEVERE, null, ex);
            } catch (MissingConfigurationException ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
            // Reached only after a CDN network or configuration error, since a successful download
            // returns above.
            LOG.info("Result of getbackup = " + res);
        } catch (NonSuccessfulResponseCodeException ex) {
            int code = ex.getCode();
            // Only 403 triggers enableBackup, so a later call may succeed; other codes fall
            // through to return null.
            if (code == 403) {
                LOG.info("We are not registered to use backups, try to trigger it.");
                enableBackup();
            }
        } catch (JsonProcessingException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        return null;
    }
    
    /**
     * Reads the trailing 32-byte tag, copies everything before it into a second temp file, and
     * recomputes HMAC-SHA256 over that copy with the MAC key derived for our ACI. Only on a match
     * does it return a stream that AES-decrypts and then gunzips the copy; a mismatch throws
     * IllegalArgumentException.
     */
    private InputStream getBackupInputStream(Path tmpPath) throws IOException, NoSuchAlgorithmException, java.security.InvalidKeyException {
        // the file is AES-CBC encrypted gzip data followed by a 32 byte HMAC over that data
        File tmp = tmpPath.toFile();
        RandomAccessFile raf = new RandomAccessFile(tmp, "r");
        // E.g. a 1000-byte file puts the tag at bytes 968 to 999.
        raf.seek(tmp.length() - 32);
        byte[] mac = new byte[32];
        raf.read(mac);
        raf.close();
        File gzip = copyFileWithoutMac(tmp);
        gzip.deleteOnExit();
        ServiceId.ACI aci = ServiceId.ACI.from(wave.self());
        // The secrets come from the backup key together with our ACI, derived the same way
        // createBackup does, which lets the export and import sides agree on keys.
        BackupKey.KeyMaterial keys = getBackupKey().deriveSecrets(aci);
        byte[] calcmac = getMacFromFile(gzip, keys);
        if (Arrays.equals(mac, calcmac)) {
            LOG.info("Mac is ok");
            InputStream cis = getCipherInputStream(gzip, keys);
            return new GZIPInputStream(cis);
        } else {
            LOG.info("Mac is not ok");
            throw new IllegalArgumentException("Backup in wrong format, mac doesn't match");
        }
    }

    /**
     * Registers the public half of the backup-key curve pair with the archive service,
     * authenticated by a presentation signed with the private half. Errors are logged, and a
     * missing presentation returns without doing anything.
     */
    public final void setPublicKey() {
        try {
            CredentialPresentationData creddata = createPresentationData();
            if (creddata == null) {
                return;
            }
            ArchiveCredentialPresentation cred = new ArchiveCredentialPresentation(
                    creddata.presentationData, creddata.signedPresentationData);
            ECPrivateKey privateKey = Curve.decodePrivatePoint(getBackupKey().serialize());
            ECPublicKey publicKey = privateKey.publicKey();
            networkAPI.setArchivePublicKey(publicKey, cred);
        } catch (NonSuccessfulResponseCodeException | InvalidKeyException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Asks for a message backup upload form and parses the JSON answer. Returns null on a missing
     * presentation, an unsuccessful response or a JSON error, which uploadBackup turns into an
     * IOException.
     */
    public ArchiveMessageBackupUploadFormResponse getUploadForm() {
        try {
            CredentialPresentationData creddata = createPresentationData();
            if (creddata == null) {
                return null;
            }
            ArchiveCredentialPresentation cred = new ArchiveCredentialPresentation(
                    creddata.presentationData, creddata.signedPresentationData);
            String formloc = networkAPI.getArchiveMessageBackupUploadForm(cred);
            LOG.info("Upload to " + formloc);
            ObjectMapper objectMapper = new ObjectMapper();
            ArchiveMessageBackupUploadFormResponse answer = objectMapper.readValue(formloc, ArchiveMessageBackupUploadFormResponse.class);
            LOG.info("backupinfo = " + answer);
            return answer;
        } catch (NonSuccessfulResponseCodeException ex) {
            LOG.log(Level.SEVERE, null, ex);
        } catch (JsonProcessingException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Starts an export and returns the reading end of a pipe; frames are produced on a separate
     * thread by generateBackup, so the caller must keep reading the returned stream while that
     * thread writes.
     */
    public InputStream createBackup() throws IOException {
        ServiceId.ACI aci = ServiceId.ACI.from(wave.self());
        LOG.info("Create backupOS");
        BackupOutputStream bos = new BackupOutputStream(getBackupKey().deriveSecrets(aci));
        // The pipe is connected before init and generation, so anything those steps write already
        // has a reading end.
        InputStream is = new PipedInputStream(bos.getPipedOutputStream());
        bos.init();
        LOG.info("Generatebackup");
        generateBackup(bos);
        return is;
    }
    
    /**
     * Reads the whole stream into memory with a 32-byte buffer until end of stream, because the
     * upload call takes the total length up front. It then fetches an upload form, obtains a
     * resumable upload URL from the sender's socket and sends the buffered bytes.
     */
    public void uploadBackup(InputStream is) throws IOException {
        LOG.info("Start uploading backup to cloud");
        byte[] buff = new byte[32];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        for (int read = is.read(buff); read != -1; read = is.read(buff)) {
            baos.write(buff, 0, read);
        }
        byte[] all = baos.toByteArray();
        ByteArrayInputStream bais = new ByteArrayInputStream(all);
        
        LOG.info("Got is, alllength = " + all.length);
        PushServiceSocket socket = wave.sender.getSocket();
        LOG.info("Got socket, now ask url");
        ArchiveMessageBackupUploadFormResponse form = getUploadForm();
        if (form == null) {
            throw new IOException("No upload form");
        }
        String resumableUploadUrl = socket.getResumableUploadUrl(form);
        LOG.info("Resumable URL = " + resumableUploadUrl);
        socket.uploadBackupFile(form, resumableUploadUrl, bais, all.length);
        LOG.info("Backup uploaded");
    }

    /**
     * Asks the archive service to copy an already uploaded attachment, passing its CDN number and
     * key, the expected encrypted length and media key material derived from the attachment's
     * digest. Returns without a request when no presentation is available.
     */
    public void copyMedia(AttachmentRecord record) throws NonSuccessfulResponseCodeException {
        LOG.info("Copy attachment info");
        byte[] dataHash = record.digest();
        int paddedSize = (int) PaddingInputStream.getPaddedSize(record.size());
        // encrypted length: padded size rounded up to full AES blocks, plus 48 extra bytes
        int contentLength = ((paddedSize / 16) + 1) * 16 + 48;
        String remoteKeyString = record.cdnKey().getV3();
        RemoteAttachment ra = new RemoteAttachment(
                    record.cdnNumber(), 
                    remoteKeyString);
            BackupKey.KeyMaterial extKey = getBackupKey()
                    .deriveMediaSecrets(dataHash);
            CopyMediaRequest cmr = new CopyMediaRequest(ra, 
                    contentLength, 
                    extKey.id(),
                    extKey.macKey(),
                    extKey.cipherKey(),
                    extKey.iv());
            // Media keys are derived before the credential lookup, so a missing master key fails
            // with IllegalArgumentException before any network call.
            CredentialPresentationData creddata = createPresentationData();
            if (creddata == null) {
                return;
            }
            ArchiveCredentialPresentation cred = new ArchiveCredentialPresentation(
                    creddata.presentationData, creddata.signedPresentationData);
            LOG.info("cmr = " + cmr);
            String response = networkAPI.copyAttachmentMedia(cred, cmr);
            LOG.info("Result of copy = " + response);
    }

    /**
     * Fetches the list of stored backup media with a fresh presentation and only prints the raw
     * answer to standard error; unsuccessful responses are logged.
     */
    public void listMedia() {
         try {
            CredentialPresentationData creddata = createPresentationData();
            if (creddata == null) {
                return;
            }
            ArchiveCredentialPresentation cred = new ArchiveCredentialPresentation(
                    creddata.presentationData, creddata.signedPresentationData);
            String answer = networkAPI.listMedia(cred);
            System.err.println("LISTMEDIA = " + answer);
        } catch (NonSuccessfulResponseCodeException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Fills exactly size bytes, looping because one read may return fewer; throws
     * IllegalArgumentException when the stream ends first. E.g. size 4 with reads of 3 and then 1
     * byte stops with offset 4.
     */
    private byte[] readChunk(InputStream is, int size) throws IOException {
        byte[] block = new byte[size];
        int offset = 0;
        int len = size;
        int read = is.read(block, offset, len);
        offset += read;
        while (read != -1 && offset < size) {
            len = len - read;
            read = is.read(block, offset, len);
            offset += read;
        }
        if (offset < size) {
            throw new IllegalArgumentException("Not enough bytes on is. Needed " + size + " but got " + offset);
        }
        return block;
    }
    
    /**
     * Walks a decrypted backup stream: a 4-byte big-endian length and that many bytes of
     * BackupInfo, then repeated length-prefixed Frame messages that are only logged. E.g. length
     * bytes 00 00 01 00 mean a 256-byte block.
     */
    private void processBackupInput(InputStream is) throws IOException {
        byte[] blockSize = readChunk(is, 4);
        int size = ByteBuffer.wrap(blockSize).getInt();
        LOG.info("Size = " + size);
        byte[] infoBlock = readChunk(is, size);
        Backup.BackupInfo backupInfo = Backup.BackupInfo.parseFrom(infoBlock);
        LOG.info("BackupInfo: " + backupInfo + " with version = " + backupInfo.getVersion() + " and backuptime = " + backupInfo.getBackupTimeMs());
        boolean go = true;
        while (go) {
            try {
                blockSize = readChunk(is, 4);
                size = ByteBuffer.wrap(blockSize).getInt();
                LOG.info("Size = " + size);
                Backup.Frame frame = Backup.Frame.parseFrom(readChunk(is, size));
                LOG.info("Frame = " + frame);                
            } catch (Exception e) {
                LOG.info("Got exception: " + e);
                go = false;
            }
        }
    }

    /**
     * Looks up the credential whose redemption time equals the start of the current UTC day in
     * epoch seconds. On a miss it fetches a new batch once and looks again, returning null if
     * today is still absent; JSON errors are logged and give null, while unsuccessful responses
     * propagate.
     */
    private ArchiveServiceCredential getCredentialsForToday() throws NonSuccessfulResponseCodeException {
        LocalDate utcTime = LocalDate.now(ZoneOffset.UTC);
        LocalDateTime startOfDay = utcTime.atStartOfDay();
        long startTime = startOfDay.toEpochSecond(ZoneOffset.UTC);
        if (timeCredentials.containsKey(startTime)) {
            LOG.info("We have credentials for timestamp " + startTime);
            return timeCredentials.get(startTime);
        }
        try {
            LOG.info("We don't have credentials for " + startTime + ", retrieve them now");
            getAuthCredentials();
            if (timeCredentials.containsKey(startTime)) {
                LOG.info("This time we got them!");
                return timeCredentials.get(startTime);
            } else {
                LOG.info("Failed retrieving timeCredentials");
            }
        } catch (JsonProcessingException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Derives the backup key from the account's stored master key on every call. A null or
     * zero-length master key throws IllegalArgumentException, and callers in this class let it
     * propagate.
     */
    private BackupKey getBackupKey() {
        byte[] mkb = sqliteStorageBean.account().getMasterKey();
        if (mkb == null) {
            throw new IllegalArgumentException("No masterkey in this account");
        }
        if (mkb.length < 1) {
            throw new IllegalArgumentException("Empty masterkey");
        }
        MasterKey masterKey = new MasterKey(mkb);
        BackupKey backupKey = masterKey.deriveBackupKey();
        LOG.info("We were asked to provide a backupkey from masterkey, all good");
        LOG.info("Backup is for = " + wave.self().toString());
        return backupKey;
    }
    
    /**
     * Builds the credential request context from the backup key bytes and our raw UUID;
     * enableBackup sends its request part, and createPresentationData builds another one to
     * receive the credential.
     */
    private BackupAuthCredentialRequestContext createBackupRequestContext() {
        BackupKey backupKey = getBackupKey();
        byte[] backupKeyBytes = backupKey.serialize();
        // TODO: maybe the account already has a aci serviceid?
        UUID uuid = wave.self().getRawUuid();
        LOG.info("Creating backupRequestContext for uuid = " + uuid);
        return BackupAuthCredentialRequestContext.create(backupKeyBytes, uuid);
    }
    
    /**
     * Runs doGenerateBackup on a new thread so createBackup can hand back the pipe's reading end
     * at once; writing and reading the same pipe on one thread could block.
     */
    private void generateBackup(BackupOutputStream bos) {
        Thread t = new Thread() {
            @Override
            public void run() {
                doGenerateBackup(bos);
            }
        };
        t.start();
    }
    
    
    /**
     * Writes frames in a fixed order: backup info, account frames for self, a contact frame for
     * each stored user other than ourselves, group frames, chat frames for every channel, then
     * chat items for each channel's messages. Any exception is logged and the stream is closed
     * through closeWithException instead of done.
     */
    private void doGenerateBackup(BackupOutputStream bos) {
        try {
            LOG.info("Start generating backup");
            Backup.BackupInfo backupInfo = Backup.BackupInfo.newBuilder()
                .setVersion(12L)
                .setBackupTimeMs(System.currentTimeMillis())
                .build();

            bos.writeBackupInfo(backupInfo);
            List<Backup.Frame> frames = converter.createAccountFrames(sqliteStorageBean.getUserCache().getSelf());
            for (Backup.Frame frame : frames) {
                LOG.finest("add account-based frame " + frame);
                bos.writeFrame(frame);
            }
            Collection<UserDbRecord> all = sqliteStorageBean.getUserData().findAll();
            for (UserDbRecord record : all) {
                // Our own record is already covered by the account frames written above.
                if (wave.getSelf().aci().equals(record.aci())) {
                    // ignore our own user record
                    LOG.finest("Ignore user record as this is us: " + record);
                    continue;
                }
                // add contacts
                bos.writeFrame(converter.createContactFrame(record));
            }
            List<GroupRecord> allGroups = wave.getAllGroups();
            for (GroupRecord record : allGroups) {
                // add group info
                bos.writeFrame(converter.createGroupFrame(record));
            }
            List<ChannelRecord> allChannels = wave.getAllChannels();
            for (ChannelRecord record : allChannels) {
                // add chat info
                bos.writeFrame(converter.createChatFrame(record));
            }
            // A second pass over the same channel list puts every chat frame ahead of every chat
            // item.
            for (ChannelRecord record : allChannels) {
                // add all messages
                List<MessageDbRecord> messages = sqliteStorageBean.getMessageData().getByToRecipientKey(record.recipient().key());
                for (MessageDbRecord message : messages) {
                    bos.writeFrame(converter.createChatItemFrame(message));
                }
            }
            bos.done();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, null, ex);
            bos.closeWithException();
        }
    }
    
    /**
     * Pairs a serialized presentation with its signature by the backup key; each service call
     * wraps both into an ArchiveCredentialPresentation.
     */
    record CredentialPresentationData (byte[] presentationData, byte[] signedPresentationData) {}


    /**
     * Sets up AES in CBC mode with PKCS5 padding from the derived cipher key and IV; the decrypt
     * flag picks the direction. Any provider, key or parameter failure becomes
     * IllegalArgumentException.
     */
    static Cipher createCipherFromKeyMaterial(BackupKey.KeyMaterial keys, boolean decrypt) {
        try {
            SecretKeySpec spec = new SecretKeySpec(keys.cipherKey(), "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(keys.iv());
            Cipher cipher =  Cipher.getInstance("AES/CBC/PKCS5Padding");
            int mode = decrypt ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE;
            cipher.init(mode, spec, ivSpec);
            return cipher;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | java.security.InvalidKeyException | InvalidAlgorithmParameterException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException("Wrong key material, couldn't create cipher", ex);
        }
    }

    /**
     * Copies the file minus its last 32 bytes into a new temp file in 4096-byte pieces, each read
     * capped at the bytes still wanted so the tag is never copied. E.g. a 5000-byte file gives a
     * target of 4968 bytes, copied as 4096 and then 872.
     */
    File copyFileWithoutMac(File orig) throws IOException {
        Path targetPath = Files.createTempFile("backup", ".nomac");
        File answer = targetPath.toFile();
        try (RandomAccessFile macFile = new RandomAccessFile(orig, "r");
                FileOutputStream newFile = new FileOutputStream(answer)) {
            // copy all but the last 32 bytes (mac)
            long origSize = macFile.length();
            long targetSize = origSize - 32;
            macFile.seek(0);
            byte[] buffer = new byte[4096];
            long left = targetSize;
            int read;
            while (left > 0 && (read = macFile.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1) {
                newFile.write(buffer, 0, read);
                left = left - read;
            }
        }
        return answer;
    }
    
    /**
     * Streams the file through HMAC-SHA256 keyed with the derived MAC key and returns the 32-byte
     * tag that getBackupInputStream compares with the one cut from the download.
     */
    byte[] getMacFromFile(File f, BackupKey.KeyMaterial keys) throws NoSuchAlgorithmException, IOException, java.security.InvalidKeyException {
        try (FileInputStream fis = new FileInputStream(f)) {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(keys.macKey(), "HmacSHA256"));
            byte[] buff = new byte[4096];
            int read;
            while ((read = fis.read(buff)) != -1) {
                mac.update(buff, 0, read);
            }
            return mac.doFinal();
        }
    }

    /**
     * Decrypts as the caller reads; the file stream stays open until the returned stream is
     * closed.
     */
    public static InputStream getCipherInputStream(File encfile, BackupKey.KeyMaterial keys) throws IOException {
        FileInputStream is = new FileInputStream(encfile);
        Cipher cipher = createCipherFromKeyMaterial(keys, true);
        return new CipherInputStream(is, cipher);
    }
}
