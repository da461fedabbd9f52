/*
 * Reacts to primary clipboard changes by reading the clip through ClipHelper and sending a JSON
 * message. A clip with text sends "clip" with that text; a clip whose first item is a content URI
 * of an image type sends "clip-image" with the URI. ClipHelper.lastClipText and
 * ClipHelper.lastClipUri hold the last values sent, so the same clip is not sent twice in a row.
 */
package app.link;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.IOnPrimaryClipChangedListener;
import android.net.Uri;
import android.util.Log;

import com.zenlazo.deskdroid.companion.ClipHelper;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class ClipboardListener extends IOnPrimaryClipChangedListener.Stub {
    @Override
    public final void dispatchPrimaryClipChanged() {
        try {
            ClipData clipData;
            ClipHelper clipHelper = ClipHelper.instance;
            String imageUri = null;
            try {
                clipData = ClipHelper.readClip();
            } catch (Throwable th) {
                // A failed read is only logged with the "clipboard" prefix, and the change is
                // dropped.
                Log.w("DeskDroid", "clipboard: " + th);
                return;
            }
            String extractText = ClipHelper.extractText(clipData);
            if (extractText != null) {
                // Clearing lastClipUri lets the same image be sent again after text has been
                // copied in between.
                ClipHelper.lastClipUri = null;
                if (!extractText.equals(ClipHelper.lastClipText)) {
                    ClipHelper.lastClipText = extractText;
                    JSONObject textMessage = new JSONObject().put("t", "clip").put("text", extractText);
                    Intrinsics.checkNotNullExpressionValue(textMessage, "put(...)");
                    clipHelper.sendJson(textMessage);
                    return;
                }
                return;
            }
            // Resetting the text memory means the same text is reported again if it is copied
            // after an image.
            ClipHelper.lastClipText = null;
            if (clipData != null) {
                ClipData.Item itemAt = clipData.getItemAt(0);
                if (itemAt != null) {
                    Uri uri = itemAt.getUri();
                    if (uri != null && Intrinsics.areEqual(uri.getScheme(), "content")) {
                        ClipDescription description = clipData.getDescription();
                        if (description != null && description.hasMimeType("image/*")) {
                            imageUri = uri.toString();
                        }
                    }
                }
            }
            // Only a new image URI is sent; a repeat of the URI held in lastClipUri is ignored.
            if (imageUri == null || imageUri.equals(ClipHelper.lastClipUri)) {
                return;
            }
            ClipHelper.lastClipUri = imageUri;
            JSONObject imageMessage = new JSONObject().put("t", "clip-image").put("uri", imageUri);
            Intrinsics.checkNotNullExpressionValue(imageMessage, "put(...)");
            clipHelper.sendJson(imageMessage);
        } catch (Throwable th2) {
            throw sneakyThrow(th2);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        throw (T) th;
    }
}
