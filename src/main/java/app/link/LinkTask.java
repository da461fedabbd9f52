/*
 * One Function0 with three jobs chosen by kind. Kind 0 runs the accept loop of a local server
 * socket and starts a daemon "link-client" thread with a kind-1 task for each connection. Kind 1
 * serves one client through these steps in order: a peer uid check, then a hello handshake
 * answered with a proof from CompanionServer.secretKey and the client's nonce, then a snapshot of
 * the current state, and then SocketClient.handleRequest for each JSON line until the stream ends.
 * Any other kind builds a MediaSessionMonitor for a Listener.
 */
package app.link;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.os.Process;
import android.util.Log;

import com.zenlazo.deskdroid.companion.Listener;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Intrinsics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.json.JSONObject;

public final class LinkTask implements Function0 {
    public final int kind;
    /**
     * Holds a LocalServerSocket, a LocalSocket or a Listener, depending on kind.
     */
    public final Object target;

    public LinkTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.kind) {
                case 0: {
                    LocalServerSocket serverSocket = (LocalServerSocket) this.target;
                    // The loop runs only while this socket is still CompanionServer.serverSocket;
                    // replacing or clearing that field stops it after the next accept.
                    while (CompanionServer.serverSocket == serverSocket) {
                        LocalSocket accept;
                        try {
                            accept = serverSocket.accept();
                        } catch (IOException e) {
                            // An accept failure, such as the socket being closed, ends the loop.
                            break;
                        }
                        // A connection accepted after the server was replaced is closed without
                        // being served.
                        if (CompanionServer.serverSocket != serverSocket) {
                            accept.close();
                            break;
                        }
                        // Mask 21 makes the client thread a daemon.
                        AppUtilKt.startDaemonThread$default("link-client", new LinkTask(1, accept), 21);
                    }
                    return kotlin.Unit.INSTANCE;
                }
                case 1: {
                    LocalSocket localSocket = (LocalSocket) this.target;
                    Intrinsics.checkNotNull(localSocket);
                    SocketClient socketClient = new SocketClient(localSocket);
                    int uid = -1;
                    try {
                        uid = localSocket.getPeerCredentials().getUid();
                    } catch (IOException e) {
                        // uid stays -1, so the connection is refused below
                    }
                    // only the shell user and root may connect
                    if (uid != Process.SHELL_UID && uid != Process.ROOT_UID) {
                        // A refused connection is closed before it is ever added to
                        // CompanionServer.clients.
                        Log.w("DeskDroidLink", "refused a connection from uid " + uid);
                        socketClient.close();
                        return kotlin.Unit.INSTANCE;
                    }
                    // From here on, every return and every exception goes through the finally
                    // block, so a registered client is always closed.
                    CompanionServer.clients.add(socketClient);
                    try {
                        InputStream inputStream = socketClient.socket.getInputStream();
                        Charset charset = kotlin.text.Charsets.UTF_8;
                        InputStreamReader inputStreamReader = new InputStreamReader(inputStream, charset);
                        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                        String readLine = bufferedReader.readLine();
                        // A client that disconnects before sending hello is closed silently; a
                        // first line that is not JSON throws and is logged below.
                        if (readLine == null) {
                            return kotlin.Unit.INSTANCE;
                        }
                        JSONObject hello = new JSONObject(readLine);
                        String nonce = hello.optString("nonce");
                        byte[] secretKey = CompanionServer.secretKey;
                        // The hello needs t set to "hello" and a nonce of at least 16 chars;
                        // otherwise "bad-hello" is sent and the connection is closed.
                        if (!Intrinsics.areEqual(hello.optString("t"), "hello") || nonce.length() < 16) {
                            JSONObject badHello = SocketClient.errorReply("bad-hello");
                            Intrinsics.checkNotNullExpressionValue(badHello, "error(...)");
                            socketClient.send(badHello);
                            return kotlin.Unit.INSTANCE;
                        }
                        // Without a secret key no proof can be made, so "no-key" is sent and the
                        // connection closes.
                        if (secretKey == null) {
                            JSONObject noKey = SocketClient.errorReply("no-key");
                            Intrinsics.checkNotNullExpressionValue(noKey, "error(...)");
                            socketClient.send(noKey);
                            return kotlin.Unit.INSTANCE;
                        }
                        // The reply carries protocol version 1 and the proof that hmacSha256Hex
                        // computes over the nonce with the secret key.
                        JSONObject helloReply = new JSONObject().put("t", "hello").put("v", 1).put("app", "0.17.0").put("proof", CompanionServer.hmacSha256Hex(secretKey, nonce));
                        Intrinsics.checkNotNullExpressionValue(helloReply, "put(...)");
                        socketClient.send(helloReply);
                        // connected is set only after the proof has been sent.
                        socketClient.connected = true;
                        DensityTask densityTask = CompanionServer.clientsListener;
                        if (densityTask != null) {
                            // clientsListener runs after every successful handshake.
                            densityTask.invoke();
                        }
                        Listener listener = CompanionServer.listener;
                        if (listener != null) {
                            // A new client gets the current state at once: active notifications,
                            // the last battery info if there is one, the media session state, and
                            // an "outbox" notice when outgoing items are pending.
                            JSONObject list = new JSONObject().put("t", "list").put("items", listener.activeNotificationsJson());
                            Intrinsics.checkNotNullExpressionValue(list, "put(...)");
                            socketClient.send(list);
                            JSONObject jSONObject = listener.batteryInfo;
                            if (jSONObject != null) {
                                socketClient.send(jSONObject);
                            }
                            socketClient.send(((MediaSessionMonitor) listener.mediaTracker.getValue()).state);
                            if (listener.hasPendingOutbox()) {
                                JSONObject outbox = new JSONObject().put("t", "outbox");
                                Intrinsics.checkNotNullExpressionValue(outbox, "put(...)");
                                socketClient.send(outbox);
                            }
                        }
                        while (true) {
                            String line = bufferedReader.readLine();
                            if (line == null) {
                                break;
                            }
                            JSONObject message;
                            try {
                                message = new JSONObject(line);
                            } catch (Exception e) {
                                // lines that are not JSON are skipped
                                continue;
                            }
                            // Requests are handled one at a time on this thread, in arrival order.
                            socketClient.handleRequest(message);
                        }
                    } catch (Exception e) {
                        // Read and handshake errors end the connection with an info log instead of
                        // propagating.
                        Log.i("DeskDroidLink", "link closed: " + e);
                    } finally {
                        socketClient.close();
                    }
                    return kotlin.Unit.INSTANCE;
                }
                default: {
                    // Builds a MediaSessionMonitor for the listener, wired to a FunctionHolder
                    // that wraps the same listener.
                    Listener listener = (Listener) this.target;
                    FunctionHolder functionHolder = new FunctionHolder(listener);
                    return new MediaSessionMonitor(listener, functionHolder);
                }
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        throw (T) th;
    }
}
