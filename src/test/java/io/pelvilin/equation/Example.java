/*
 * Runs two clients in one process against a service directory made fresh in a temporary folder.
 * alice sends bob a text and reacts to it, then bob marks the chat read. Every listener call of
 * either client is printed, and the first receipt call releases a latch so that main can exit.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.channel.*;
import io.pelvilin.clientdata.recipient.*;
import io.pelvilin.equation.message.*;
import io.pelvilin.equation.model.*;
import java.lang.reflect.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.*;

/** The README's example: two clients on a fresh stand-in service; one sends, reacts, the other reads. */
public class Example {

    /**
     * Shared by both clients and counted down by the first gotReceiptMessage, whichever client
     * hears it.
     */
    static final CountDownLatch READ = new CountDownLatch(1);

    static WaveManager start(String number) throws Exception {
        WaveManager wave = new WaveManager(Files.createTempDirectory("client"));
        wave.initialize();
        wave.createAccount(number, "secret", false, false, null);
        wave.createAccount(number, "secret", false, true, null);
        // A dynamic proxy answers every MessagingClient method with one handler. It prints the
        // method and its arguments and returns null, which fits because every method there returns
        // void.
        wave.setMessageListener((MessagingClient) Proxy.newProxyInstance(Example.class.getClassLoader(), new Class<?>[]{MessagingClient.class},
                (proxy, method, args) -> {
                    System.out.println(number + " hears " + method.getName() + " " + Arrays.deepToString(args));
                    if (method.getName().equals("gotReceiptMessage")) {
                        READ.countDown();
                    }
                    return null;
                }));
        wave.startListening();
        return wave;
    }

    public static void main(String[] args) throws Exception {
        LogManager.getLogManager().reset();
        // Set before either client is created.
        System.setProperty("equation.service.dir", Files.createTempDirectory("service").toString());
        WaveManager alice = start("+15550001");
        WaveManager bob = start("+15550002");
        alice.retrieveUserByUuidAndProfileKey(bob.self().getRawUuid(), new byte[32]);
        RecipientKey bobKey = alice.getAllUsers().stream().filter(u -> bob.self().equals(u.aci())).findFirst().orElseThrow().recipientKey();
        alice.sendMessage(bobKey, new Message().content("Hello Bob"), 0, List.of());
        // Two-second pauses separate the steps. get(0) takes the first message listed for bob's
        // key as the reaction target.
        Thread.sleep(2000);
        alice.sendReaction(bobKey, alice.getSelf().recipientKey(), "+1", alice.getMessagesForRecipientKey(bobKey).get(0).message().key(), false);
        Thread.sleep(2000);
        ChannelRecord channel = bob.getChannelByRecipientKey(bob.getAllUsers().stream().filter(u -> alice.self().equals(u.aci())).findFirst().orElseThrow().recipientKey());
        bob.clientRead(channel.key(), System.currentTimeMillis());
        // Waits at most ten minutes for a receipt, then exits whether or not one came.
        READ.await(10, TimeUnit.MINUTES);
        System.exit(0);
    }
}
