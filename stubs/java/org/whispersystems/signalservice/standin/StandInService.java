// Stand-in for the outside messaging service, written for this project from its callers.
package org.whispersystems.signalservice.standin;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.util.*;
import java.util.stream.Stream;

import org.signal.libsignal.zkgroup.GenericServerSecretParams;
import org.whispersystems.signalservice.api.push.ServiceId;
import org.whispersystems.signalservice.api.push.exceptions.NonSuccessfulResponseCodeException;

/** Files under the directory named by the property equation.service.dir; read-check-write steps hold LOCK. */
public final class StandInService {

    public static final Object LOCK = new Object();
    public static final ObjectMapper JSON = new ObjectMapper();
    public static final SecureRandom RANDOM = new SecureRandom();
    public static final HexFormat HEX = HexFormat.of();
    private final Path dir;

    private StandInService(Path dir) {
        this.dir = dir;
    }

    public static StandInService get() {
        return new StandInService(Path.of(System.getProperty("equation.service.dir", System.getProperty("java.io.tmpdir") + "/equation-service")));
    }

    public static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HEX.formatHex(b);
    }

    public Path path(String name) {
        return dir.resolve(name);
    }

    public byte[] read(String name) throws IOException {
        return Files.exists(path(name)) ? Files.readAllBytes(path(name)) : null;
    }

    public byte[] need(String name) throws IOException {
        byte[] b = read(name);
        if (b == null) {
            throw new NonSuccessfulResponseCodeException(404, "Not found: " + name);
        }
        return b;
    }

    public String text(String name) throws IOException {
        byte[] b = read(name);
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    public Path write(String name, byte[] data) throws IOException {
        Path p = path(name);
        Files.createDirectories(p.getParent());
        Path tmp = Files.write(Files.createTempFile(p.getParent(), ".tmp", ""), data);
        return Files.move(tmp, p, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    public Path write(String name, String text) throws IOException {
        return write(name, text.getBytes(StandardCharsets.UTF_8));
    }

    public void delete(String name) throws IOException {
        Files.deleteIfExists(path(name));
    }

    public List<String> list(String name) throws IOException {
        if (!Files.isDirectory(path(name))) {
            return List.of();
        }
        try (Stream<Path> s = Files.list(path(name))) {
            return s.map(f -> f.getFileName().toString()).filter(f -> !f.startsWith(".")).sorted().toList();
        }
    }

    public ServiceId.ACI register(String e164) throws IOException {
        synchronized (LOCK) {
            String aci = text("accounts/" + e164);
            if (aci == null) {
                aci = UUID.randomUUID().toString();
                write("acis/" + aci, e164);
                write("accounts/" + e164, aci);
            }
            return ServiceId.ACI.parseOrNull(aci);
        }
    }

    public boolean accountExists(ServiceId id) {
        return Files.exists(path("acis/" + id));
    }

    /** The archive service's zkgroup secret params, made once. */
    public GenericServerSecretParams secret() throws Exception {
        synchronized (LOCK) {
            if (read("archive/secret") == null) {
                write("archive/secret", GenericServerSecretParams.generate().serialize());
            }
            return new GenericServerSecretParams(read("archive/secret"));
        }
    }

    public String backupPublicParams() {
        try {
            return Base64.getEncoder().encodeToString(secret().getPublicParams().serialize());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
