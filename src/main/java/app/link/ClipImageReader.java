/*
 * Reads an image from a content URI for ClipReadService and broadcasts it to link clients as a
 * "clip-image" message. The message carries the URI plus either Base64 data or a "why" reason.
 * Each run handles one start request and then stops the service with its own startId, so a newer
 * start request keeps the service alive.
 */
package app.link;

import android.net.Uri;
import android.util.Base64;

import app.text.StringUtils;

import com.zenlazo.deskdroid.companion.ClipReadService;

import kotlin.jvm.internal.Intrinsics;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

public final class ClipImageReader implements Runnable {
    public final ClipReadService service;
    public final Uri uri;
    public final int startId;

    public ClipImageReader(ClipReadService service, Uri uri, int startId) {
        this.service = service;
        this.uri = uri;
        this.startId = startId;
    }

    @Override
    public final void run() {
        try {
            ClipReadService clipReadService = this.service;
            JSONObject put = new JSONObject().put("t", "clip-image").put("uri", this.uri.toString());
            try {
                Uri uri = this.uri;
                // stays null when the stream is missing or exceeds the size limit
                byte[] bytes = null;
                InputStream openInputStream = clipReadService.getContentResolver().openInputStream(uri);
                if (openInputStream != null) {
                    try {
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        // Reads the stream in 65536-byte chunks into memory.
                        byte[] buffer = new byte[65536];
                        while (true) {
                            int read = openInputStream.read(buffer);
                            if (read < 0) {
                                bytes = byteArrayOutputStream.toByteArray();
                                break;
                            }
                            // Checked before each write, so the buffer never holds more than
                            // 20971520 bytes. Breaking here leaves the rest of the stream unread.
                            if (byteArrayOutputStream.size() + read > 20971520) {
                                break;
                            }
                            byteArrayOutputStream.write(buffer, 0, read);
                        }
                    } catch (Throwable th) {
                        // On a read failure the stream is closed with that failure as the primary
                        // error, which then reaches the outer catch.
                        try {
                            throw th;
                        } finally {
                            AppUtilKt.closeSuppressed(openInputStream, th);
                        }
                    }
                    openInputStream.close();
                }
                if (bytes == null) {
                    put.put("why", "too-large");
                } else if (bytes.length == 0) {
                    put.put("why", "empty");
                } else {
                    // NO_WRAP makes the data a single line with no line breaks.
                    put.put("data", Base64.encodeToString(bytes, Base64.NO_WRAP));
                }
            } catch (Exception e) {
                // Any exception becomes the reason text, cut to 300 characters, and the
                // message is still broadcast.
                put.put("why", StringUtils.take(e.toString(), 300));
            }
            Intrinsics.checkNotNull(put);
            CompanionServer.broadcast(put);
            clipReadService.stopSelf(this.startId);
        } catch (Throwable th2) {
            throw sneakyThrow(th2);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        throw (T) th;
    }
}
