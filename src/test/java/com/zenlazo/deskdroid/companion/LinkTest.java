/*
 * Tests of the link server in CompanionServer as a Desktop client sees it over its Unix socket.
 * They cover the hello handshake with its keyed proof and the snapshot that follows, pairing-key
 * checks and listener rebinds, and refusal of bad hellos, a missing key and other users. They also
 * cover line-by-line requests, MainActivity's link card and shutdown when the listener
 * disconnects. Several tests set CompanionServer's static fields, such as secretKey and listener,
 * to null directly to reach the no-key and not-ready answers.
 */
package com.zenlazo.deskdroid.companion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;

import app.link.AppUtilKt;
import app.link.CompanionServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationListenerService;

public class LinkTest extends LinkTestBase {
    /**
     * The proof the phone must send: HMAC-SHA256 keyed with the hex-decoded pairing key over the
     * nonce's UTF-8 bytes, written as lowercase hex.
     */
    static String hmac(String key, String nonce) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(HexFormat.of().parseHex(key), "HmacSHA256"));
        return HexFormat.of().formatHex(mac.doFinal(nonce.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void handshakeProvesTheKeyAndSendsTheSnapshot() throws Exception {
        // A sticky battery broadcast of level 45 on scale 50; the snapshot is expected to report
        // 45 * 100 / 50 = 90.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
        idle();
        // An outbox file makes the snapshot end with an outbox message.
        new File(AppUtilKt.outboxDir(context), "photo.jpg").createNewFile();
        Desktop desktop = Desktop.connect();
        // The hello reply comes first, then list, battery, media and outbox in that order, after
        // which a ping is still answered.
        desktop.send("{\"t\":\"hello\",\"nonce\":\"nonce-of-16-chars\"}");
        JSONObject hello = desktop.next();
        assertEquals("{\"t\":\"hello\",\"v\":1,\"app\":\"0.17.0\",\"proof\":\"" + hmac(KEY, "nonce-of-16-chars") + "\"}", hello.toString());
        assertEquals("list", desktop.next().getString("t"));
        JSONObject battery = desktop.next();
        assertEquals("battery", battery.getString("t"));
        assertEquals(90, battery.getInt("level"));
        assertEquals("media", desktop.next().getString("t"));
        assertEquals("{\"t\":\"outbox\"}", desktop.next().toString());
        assertEquals("pong", desktop.request("{\"t\":\"ping\"}").getString("t"));
    }

    @Test
    public void pairingTakesOnly64HexDigits() throws Exception {
        // The key paired before the test and the current rebind count, so the check can show that
        // the rejected keys below change neither.
        byte[] paired = CompanionServer.secretKey.clone();
        int rebinds = ShadowNotificationListenerService.getRebindRequestCount();
        // One digit too many, 'a' turned into the non-hex 'g', and two digits short: each leaves
        // the key and the rebind count as they were.
        for (String bad : new String[]{KEY + "0", KEY.replace('a', 'g'), KEY.substring(2)}) {
            pair(bad);
            assertArrayEquals(paired, CompanionServer.secretKey);
        }
        assertEquals(rebinds, ShadowNotificationListenerService.getRebindRequestCount());
        String other = KEY.replace('0', 'f');
        pair(other);
        assertArrayEquals(HexFormat.of().parseHex(other), CompanionServer.secretKey);
        // with no desktop linked, the listener is asked to be rebound
        assertEquals(rebinds + 1, ShadowNotificationListenerService.getRebindRequestCount());
        // With a desktop linked, pairing again does not ask for a rebind.
        Desktop.linked();
        pair(KEY);
        assertEquals(rebinds + 1, ShadowNotificationListenerService.getRebindRequestCount());
    }

    @Test
    public void badHelloAndMissingKeyAreRefused() throws Exception {
        // A wrong message type and a five-character nonce both get bad-hello, then the stream
        // ends; "0123456789abcdef" has 16 characters and is accepted elsewhere.
        for (String hello : new String[]{"{\"t\":\"hi\",\"nonce\":\"0123456789abcdef\"}", "{\"t\":\"hello\",\"nonce\":\"short\"}"}) {
            Desktop desktop = Desktop.connect();
            desktop.send(hello);
            assertEquals("{\"t\":\"error\",\"why\":\"bad-hello\"}", desktop.next().toString());
            assertEquals(EOF, desktop.nextLine());
        }
        // With no key, even a well-formed hello is answered no-key, then the stream ends.
        CompanionServer.secretKey = null;
        Desktop desktop = Desktop.connect();
        desktop.send("{\"t\":\"hello\",\"nonce\":\"0123456789abcdef\"}");
        assertEquals("{\"t\":\"error\",\"why\":\"no-key\"}", desktop.next().toString());
        assertEquals(EOF, desktop.nextLine());
    }

    @Test
    public void otherUsersAreClosedUnserved() throws Exception {
        // a client process running as user 1000 instead of the shell user or root
        Process client = new ProcessBuilder("setpriv", "--reuid=1000", "--regid=1000", "--clear-groups", "/usr/bin/python3", "-c",
                "import socket\ns = socket.socket(socket.AF_UNIX)\ns.connect('\\0deskdroid_companion')\ntry:\n"
                        + " s.sendall(b'{\"t\":\"hello\",\"nonce\":\"0123456789abcdef\"}\\n')\n print(repr(s.recv(100)))\n"
                        + "except (ConnectionResetError, BrokenPipeError):\n print(repr(b''))")
                .redirectErrorStream(true).start();
        // setpriv runs the client as uid and gid 1000, which needs the right to change user; it
        // connects to the abstract socket "\0deskdroid_companion" and prints what it gets. The
        // output b'' means the server closed without a reply, whether recv saw end of stream or
        // the send failed with a reset or broken pipe.
        String printed = new String(client.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals(printed, 0, client.waitFor());
        assertEquals("b''", printed);
        // No client entry is kept for the refused connection.
        assertTrue(CompanionServer.clients.isEmpty());
    }

    @Test
    public void requestsAreAnsweredLineByLine() throws Exception {
        Desktop desktop = Desktop.linked();
        // A line that is not JSON gets no answer and does not end the link: the ping after it is
        // still answered.
        desktop.send("not json");
        assertEquals("pong", desktop.request("{\"t\":\"ping\"}").getString("t"));
        // An unknown request type is answered done with its id, ok false and why unknown.
        assertEquals("{\"t\":\"done\",\"id\":7,\"ok\":false,\"why\":\"unknown\"}",
                desktop.request("{\"t\":\"launch\",\"id\":7}").toString());
        // With no listener, a request gets a not-ready error that does not echo its id.
        CompanionServer.listener = null;
        desktop.send("{\"t\":\"list\",\"id\":8}");
        assertEquals("{\"t\":\"error\",\"why\":\"not-ready\"}", desktop.next().toString());
    }

    @Test
    public void linkCardFollowsTheDesktop() throws Exception {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The card reads link_off until a desktop links, then link_on with its text once the main
        // looper has run.
        assertEquals(context.getString(R.string.link_off), screen.linkTitle.getText().toString());
        Desktop desktop = Desktop.linked();
        idle();
        assertEquals(context.getString(R.string.link_on), screen.linkTitle.getText().toString());
        assertEquals(context.getString(R.string.link_on_text), screen.linkText.getText().toString());
        desktop.close();
        // the client thread removes the client, then posts the card's update to the main thread
        long end = System.currentTimeMillis() + 5000;
        // Polls with idle() for up to five seconds for the card to return to link_off.
        while (!screen.linkTitle.getText().toString().equals(context.getString(R.string.link_off)) && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(context.getString(R.string.link_off), screen.linkTitle.getText().toString());
    }

    @Test
    public void disconnectingStopsTheServerAndClosesClients() throws Exception {
        Desktop desktop = Desktop.linked();
        // Losing notification access shuts the link down: the client's stream ends, serverSocket
        // is cleared, no clients remain and new connections fail with IOException.
        listener.onListenerDisconnected();
        assertEquals(EOF, desktop.nextLine());
        assertNull(CompanionServer.serverSocket);
        assertTrue(CompanionServer.clients.isEmpty());
        assertThrows(IOException.class, Desktop::connect);
    }
}
