/*
 * Command-line helper that watches the phone's clipboard for the desktop. Run like TrashHelper
 * (app_process as the shell user), it registers a ClipboardListener with the system clipboard
 * service and keeps running; each change of the primary clip is printed by the listener as one
 * JSON line on standard output. The clipboard service's methods differ between Android versions in
 * their trailing arguments, so they are found by name and given the shell package, no attribution
 * tag, user 0 and the default device.
 */
package com.zenlazo.deskdroid.companion;

import app.link.ClipboardListener;

import android.content.ClipData;
import android.content.IClipboard;
import android.content.IOnPrimaryClipChangedListener;
import android.os.ServiceManager;

import java.lang.reflect.Method;

import org.json.JSONObject;

public final class ClipHelper {
    public static final ClipHelper instance = new ClipHelper();
    /** The last clip text printed; ClipboardListener skips a repeat of it. */
    public static volatile String lastClipText;
    /** The last image URI printed; ClipboardListener skips a repeat of it. */
    public static volatile String lastClipUri;

    public static void main(String[] args) throws Exception {
        call("addPrimaryClipChangedListener", new ClipboardListener());
        while (true) {
            Thread.sleep(Long.MAX_VALUE);
        }
    }

    /** The primary clip, read as the shell package, or null when the clipboard is empty. */
    public static ClipData readClip() throws Exception {
        return (ClipData) call("getPrimaryClip", null);
    }

    /** The text of the clip's first item, or null when it has none. */
    public static String extractText(ClipData clip) {
        if (clip == null || clip.getItemCount() == 0) {
            return null;
        }
        CharSequence text = clip.getItemAt(0).getText();
        return text == null ? null : text.toString();
    }

    private static Object call(String name, IOnPrimaryClipChangedListener listener) throws Exception {
        IClipboard clipboard = IClipboard.Stub.asInterface(ServiceManager.getService("clipboard"));
        for (Method method : IClipboard.class.getMethods()) {
            if (!method.getName().equals(name)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            Object[] values = new Object[types.length];
            boolean packageGiven = false;
            for (int i = 0; i < types.length; i++) {
                if (types[i] == IOnPrimaryClipChangedListener.class) {
                    values[i] = listener;
                } else if (types[i] == String.class && !packageGiven) {
                    values[i] = "com.android.shell";
                    packageGiven = true;
                } else if (types[i] == int.class) {
                    values[i] = 0;
                }
            }
            return method.invoke(clipboard, values);
        }
        throw new NoSuchMethodException(name);
    }

    /** Prints the message as one line on standard output. */
    public final void sendJson(JSONObject message) {
        System.out.println(message);
        System.out.flush();
    }
}
