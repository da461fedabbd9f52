/*
 * Broadcasts a content-change event to all link clients: kind 0 sends "photos-added" and any other
 * kind sends "sms-changed". DebouncingObserver posts instances of this class, so one run stands
 * for a burst of changes.
 */
package app.link;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class ChangeNotifier implements Runnable {
    public final int kind;

    public ChangeNotifier(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        try {
            switch (this.kind) {
                case 0:
                    JSONObject photosAdded = new JSONObject().put("t", "photos-added");
                    Intrinsics.checkNotNullExpressionValue(photosAdded, "put(...)");
                    CompanionServer.broadcast(photosAdded);
                    return;
                default:
                    JSONObject smsChanged = new JSONObject().put("t", "sms-changed");
                    Intrinsics.checkNotNullExpressionValue(smsChanged, "put(...)");
                    CompanionServer.broadcast(smsChanged);
                    return;
            }
        } catch (Throwable th) {
            // Any failure, including one from broadcast, propagates unchecked to the thread that
            // runs the task.
            throw sneakyThrow(th);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        throw (T) th;
    }
}
