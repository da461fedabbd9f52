package com.zenlazo.deskdroid.companion;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Binder;
import android.os.Looper;
import android.util.Base64;

import app.link.CompanionServer;
import app.link.ContactLookup;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Connects the Listener as Android does, pairs a key as the desktop does, and talks to the link. */
@RunWith(RobolectricTestRunner.class)
public abstract class LinkTestBase {
    static final String KEY = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff";
    static final String EOF = "\u0000eof";

    Context context;
    ServiceController<Listener> service;
    Listener listener;

    @Before
    public void connectListener() {
        context = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(Listener.class).create();
        listener = service.get();
        listener.onListenerConnected();
        pair(KEY);
    }

    @After
    public void disconnectListener() {
        listener.onListenerDisconnected();
        service.destroy();
        CompanionServer.secretKey = null;
        CompanionServer.clientsListener = null;
        ContactLookup.displayNames.clear();
        Listener.bridge = null;
    }

    void pair(String key) {
        context.sendBroadcast(new Intent().setComponent(new ComponentName(context, KeyReceiver.class)).putExtra("key", key));
        idle();
    }

    /** A stand-in for one of Android's binder interfaces: answers come from the function, else the type's default. */
    static <T> T binderStandIn(Class<T> type, BiFunction<String, Object[], Object> answers) {
        Binder binder = new Binder();
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            String name = method.getName();
            if (name.equals("asBinder")) {
                return binder;
            } else if (name.equals("equals")) {
                return proxy == args[0];
            }
            Object answer = answers.apply(name, args);
            Class<?> result = method.getReturnType();
            return answer != null || !result.isPrimitive() ? answer : result == boolean.class ? (Object) false : result == long.class ? (Object) 0L : (Object) 0;
        }));
    }

    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** The image sent as base64, decoded. */
    static Bitmap image(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A desktop client: the lines the app sends arrive in a queue read by its own thread. */
    static final class Desktop {
        final LocalSocket socket = new LocalSocket();
        final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        OutputStream out;

        static Desktop connect() throws Exception {
            Desktop desktop = new Desktop();
            desktop.socket.connect(new LocalSocketAddress("deskdroid_companion"));
            desktop.out = desktop.socket.getOutputStream();
            BufferedReader in = new BufferedReader(new InputStreamReader(desktop.socket.getInputStream(), StandardCharsets.UTF_8));
            Thread reader = new Thread(() -> {
                try {
                    for (String line = in.readLine(); line != null; line = in.readLine()) {
                        desktop.lines.add(line);
                    }
                } catch (Exception ignored) {
                }
                desktop.lines.add(EOF);
            });
            reader.setDaemon(true);
            reader.start();
            return desktop;
        }

        /** Connects, completes the handshake and reads the snapshot up to the media state. */
        static Desktop linked() throws Exception {
            Desktop desktop = connect();
            desktop.send(new JSONObject().put("t", "hello").put("nonce", "0123456789abcdef"));
            desktop.next("hello");
            desktop.next("media");
            return desktop;
        }

        void send(Object message) throws Exception {
            out.write((message + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }

        /** The next line, or EOF once the app closed the connection; idles the main looper meanwhile. */
        String nextLine() throws Exception {
            long end = System.currentTimeMillis() + 10_000;
            while (System.currentTimeMillis() < end) {
                idle();
                String line = lines.poll(20, TimeUnit.MILLISECONDS);
                if (line != null) {
                    return line;
                }
            }
            return null;
        }

        JSONObject next() throws Exception {
            String line = nextLine();
            assertNotNull("no message from the app", line);
            return new JSONObject(line);
        }

        /** The next message of the given type, skipping others such as broadcasts. */
        JSONObject next(String type) throws Exception {
            while (true) {
                JSONObject message = next();
                if (type.equals(message.optString("t"))) {
                    return message;
                }
            }
        }

        JSONObject request(String json) throws Exception {
            JSONObject request = new JSONObject(json);
            send(request);
            String type = request.optString("t");
            while (true) {
                JSONObject reply = next();
                if (reply.opt("id") != null && reply.opt("id").equals(request.opt("id")) || "pong".equals(reply.optString("t")) && "ping".equals(type)) {
                    return reply;
                }
            }
        }

        void close() throws Exception {
            socket.close();
        }
    }
}
