/*
 * Shared fixtures for the client tests. The static block creates one temporary service directory
 * for the whole JVM and publishes it, along with backup public params, as system properties before
 * any client is built. client returns a registered WaveManager wired to a Recorder, await polls
 * for asynchronous results, and ts and envelope build rising timestamps and minimal envelopes.
 * Recorder keeps every listener callback so tests can look it up later.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.group.*;
import io.pelvilin.clientdata.message.*;
import io.pelvilin.clientdata.recipient.*;
import io.pelvilin.equation.message.*;
import io.pelvilin.equation.model.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.*;
import org.whispersystems.signalservice.internal.push.SignalServiceProtos.*;
import org.whispersystems.signalservice.standin.*;

/** One stand-in service directory per test run, clients registered on it, and a listener that records. */
class TestSupport {

    static final Path SERVICE;
    /**
     * Starts 100 seconds in the past and advances 10 ms on each ts() call. Timestamps are
     * therefore unique and rising across all tests and threads, and stay behind the wall clock for
     * at least the first 10,000 calls.
     */
    private static final AtomicLong CLOCK = new AtomicLong(System.currentTimeMillis() - 100_000);

    static {
        try {
            SERVICE = Files.createTempDirectory("service");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
        // Set in a static initializer so the properties exist before the first client is created.
        System.setProperty("equation.service.dir", SERVICE.toString());
        System.setProperty("equation.backup.publicParams", StandInService.get().backupPublicParams());
    }

    static WaveManager client(String number, Recorder recorder) throws Exception {
        WaveManager wave = new WaveManager(Files.createTempDirectory("client"));
        wave.initialize();
        wave.createAccount(number, "secret", false, false, null);
        wave.createAccount(number, "secret", false, true, null);
        // The listener is attached after both createAccount calls, so nothing from account
        // creation reaches this recorder.
        wave.setMessageListener(recorder);
        return wave;
    }

    /** Waits, up to 10 minutes, until the check gives something other than null or false. */
    static <T> T await(java.util.function.Supplier<T> check) throws InterruptedException {
        // 6000 tries 100 ms apart give the ten-minute limit. A Boolean result counts only when
        // true; any other type counts once it is non-null.
        for (int i = 0; i < 6000; i++) {
            T t = check.get();
            if (t != null && !Boolean.FALSE.equals(t)) {
                return t;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    static long ts() {
        return CLOCK.addAndGet(10);
    }

    static Envelope envelope(Object source, long timestamp) {
        // The source's toString becomes the sender service id, so an ACI works directly. The
        // server timestamp is one more than the sent timestamp.
        return Envelope.newBuilder().setSourceServiceId(source.toString()).setSourceDevice(1)
                .setTimestamp(timestamp).setServerTimestamp(timestamp + 1).build();
    }

    /** Keeps every call as its method name followed by its arguments. */
    static class Recorder implements MessagingClient {

        /**
         * Copy-on-write because callbacks may arrive on other threads while a test reads. Index 0
         * holds the method name and the arguments follow from index 1.
         */
        final List<Object[]> calls = new CopyOnWriteArrayList<>();

        /**
         * Scans from the newest call and returns element arg of the first call with that name,
         * cast unchecked to the caller's type, or null when none matches. A wrong arg index throws
         * ArrayIndexOutOfBoundsException, and a wrong type fails at the caller's cast.
         */
        @SuppressWarnings("unchecked")
        <T> T last(String name, int arg) {
            for (int i = calls.size() - 1; i >= 0; i--) {
                if (calls.get(i)[0].equals(name)) {
                    return (T) calls.get(i)[arg];
                }
            }
            return null;
        }

        /**
         * Returns every call with that name, oldest first, as an unmodifiable snapshot.
         */
        List<Object[]> named(String name) {
            return calls.stream().filter(c -> c[0].equals(name)).toList();
        }

        public void gotMessageRecord(MessageRecord record) { calls.add(new Object[]{"gotMessageRecord", record}); }
        public void gotInfoMessage(RecipientRecord r, long ts, InfoMessage info) { calls.add(new Object[]{"gotInfoMessage", r, ts, info}); }
        public void gotTypingAction(RecipientKey s, RecipientKey c, boolean started, boolean stopped) { calls.add(new Object[]{"gotTypingAction", s, c, started, stopped}); }
        public void gotReceiptMessage(RecipientKey s, RecipientKey c, int type, List<Long> tss, long ts) { calls.add(new Object[]{"gotReceiptMessage", s, c, type, tss, ts}); }
        public void updateGroupRecord(GroupRecord group) { calls.add(new Object[]{"updateGroupRecord", group}); }
        public void messageRemotelyDeleted(MessageRecord record) { calls.add(new Object[]{"messageRemotelyDeleted", record}); }
        public void gotRecipientExpirationUpdate(RecipientKey r, int timer) { calls.add(new Object[]{"gotRecipientExpirationUpdate", r, timer}); }
    }
}
