/*
 * Holds the server-wide state that SocketClient shares: the connected clients, the current
 * Listener, the listening socket, a secret key and a single media executor. broadcast pushes one
 * message to every connected client, and hasActiveClients reports whether any client is connected;
 * both iterate snapshots of the copy-on-write list. stop tears the server down in order: it clears
 * the socket and listener, opens and closes one connection to the listening socket, closes it,
 * then closes every client. hmacSha256Hex computes a keyed digest as lowercase hex.
 */
package app.link;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.zenlazo.deskdroid.companion.Listener;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import org.json.JSONObject;

public final class CompanionServer {

    /**
     * SocketClient.close notifies this whenever a client leaves clients; it may be null.
     */
    public static volatile DensityTask clientsListener;

    /**
     * Null until it is set and again after stop. While it is null, SocketClient answers every
     * request with "not-ready".
     */
    public static volatile Listener listener;

    public static volatile LocalServerSocket serverSocket;

    public static volatile byte[] secretKey;

    public static final CompanionServer INSTANCE = new CompanionServer();

    /**
     * One thread serves all media work, so such requests from every client run one at a time in
     * submission order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new LinkMediaThreadFactory());

    /**
     * Copy-on-write, so the loops in broadcast and stop see a snapshot while close removes clients
     * from other threads, without ConcurrentModificationException.
     */
    public static final CopyOnWriteArrayList clients = new CopyOnWriteArrayList();

    public static void broadcast(final JSONObject message) {
        Iterator it = clients.iterator();
        while (it.hasNext()) {
            final SocketClient socketClient = (SocketClient) it.next();
            if (socketClient.connected) {
                // A failing send closes and removes that client, and the snapshot iteration
                // continues with the rest.
                socketClient.send(message);
            }
        }
    }

    public static boolean hasActiveClients() {
        CopyOnWriteArrayList list = clients;
        // An empty list returns false at once; otherwise any client with connected set counts.
        if (list == null || !list.isEmpty()) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                if (((SocketClient) it.next()).connected) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String hmacSha256Hex(final byte[] key, final String message) throws IOException, InvalidKeyException, NoSuchAlgorithmException {
        Intrinsics.checkNotNullParameter(key, "key");
        final Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        final byte[] bytes = message.getBytes(Charsets.UTF_8);
        Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
        final byte[] digest = mac.doFinal(bytes);
        Intrinsics.checkNotNullExpressionValue(digest, "doFinal(...)");
        StringBuilder sb = new StringBuilder();
        sb.append("");
        int i = 0;
        for (final byte b : digest) {
            i++;
            if (i > 1) {
                sb.append("");
            }
            // %02x on a Byte adds 256 to negative values, so each byte gives exactly two lowercase
            // digits: -1 becomes "ff" and 10 becomes "0a". A 32-byte digest therefore yields 64
            // characters.
            sb.append(String.format("%02x", Arrays.copyOf(new Object[]{Byte.valueOf(b)}, 1)));
        }
        sb.append("");
        return sb.toString();
    }

    /**
     * Synchronized, so concurrent stops cannot both tear down; the second one finds serverSocket
     * null and returns.
     */
    public final synchronized void stop() {
        final LocalServerSocket localServerSocket = serverSocket;
        if (localServerSocket == null) {
            return;
        }
        // Both are cleared before anything is closed, so requests that arrive during shutdown
        // already get "not-ready".
        serverSocket = null;
        listener = null;
        // Opens and closes one connection to the server's own address
        try {
            LocalSocket localSocket = new LocalSocket();
            try {
                // A thread blocked in accept() on this server socket receives this connection and
                // returns. Connection errors are ignored.
                localSocket.connect(new LocalSocketAddress("deskdroid_companion"));
            } catch (final Throwable t) {
                AppUtilKt.closeSuppressed(localSocket, t);
                throw t;
            }
            AppUtilKt.closeSuppressed(localSocket, null);
        } catch (final IOException ignored) {
        }
        try {
            localServerSocket.close();
        } catch (final IOException ignored) {
        }
        // close removes each client from the list during this loop, which the snapshot iterator
        // tolerates.
        Iterator it = clients.iterator();
        while (it.hasNext()) {
            ((SocketClient) it.next()).close();
        }
    }
}
