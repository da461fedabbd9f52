/*
 * Stand-in for Android's local sockets under Robolectric, which lacks them: a shadow of the hidden
 * android.net.LocalSocketImpl that hands on to junixsocket. Sockets live in the abstract
 * namespace under the LocalSocketAddress name, as Android's do, so a client in another process on
 * this machine reaches them by that name after a NUL byte. Only what LocalServerSocket and
 * LocalSocket call is here; the peer credentials are the connecting process's real ones.
 */
package localsocket;

import android.net.Credentials;
import android.net.LocalSocketAddress;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.newsclub.net.unix.AFUNIXServerSocket;
import org.newsclub.net.unix.AFUNIXSocket;
import org.newsclub.net.unix.AFUNIXSocketAddress;
import org.newsclub.net.unix.AFUNIXSocketCredentials;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(className = "android.net.LocalSocketImpl", isInAndroidSdk = false)
public class ShadowLocalSocketImpl {
    private AFUNIXServerSocket server;
    private AFUNIXSocket socket;

    private static AFUNIXSocketAddress address(LocalSocketAddress address) throws IOException {
        return AFUNIXSocketAddress.inAbstractNamespace(address.getName());
    }

    @Implementation
    protected void create(int sockType) {
    }

    @Implementation
    protected void bind(LocalSocketAddress endpoint) throws IOException {
        server = AFUNIXServerSocket.newInstance();
        server.bind(address(endpoint), 50);
    }

    @Implementation
    protected void listen(int backlog) {
    }

    @Implementation
    protected void accept(@ClassName("android.net.LocalSocketImpl") Object accepted) throws IOException {
        if (server == null) {
            throw new IOException("socket not bound");
        }
        ShadowLocalSocketImpl other = Shadow.extract(accepted);
        other.socket = (AFUNIXSocket) server.accept();
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint, int timeout) throws IOException {
        socket = AFUNIXSocket.newInstance();
        socket.connect(address(endpoint), timeout);
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        return connected().getInputStream();
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return connected().getOutputStream();
    }

    @Implementation
    protected void shutdownInput() throws IOException {
        connected().shutdownInput();
    }

    @Implementation
    protected void shutdownOutput() throws IOException {
        connected().shutdownOutput();
    }

    @Implementation
    protected Credentials getPeerCredentials() throws IOException {
        AFUNIXSocketCredentials peer = connected().getPeerCredentials();
        return new Credentials((int) peer.getPid(), (int) peer.getUid(), (int) peer.getGid());
    }

    @Implementation
    protected void close() throws IOException {
        if (server != null) {
            server.close();
        }
        if (socket != null) {
            socket.close();
        }
    }

    private AFUNIXSocket connected() throws IOException {
        if (socket == null) {
            throw new IOException("socket not connected");
        }
        return socket;
    }
}
