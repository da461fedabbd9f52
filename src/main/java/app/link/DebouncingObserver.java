/*
 * Debounces content changes. Each onChange cancels the pending run of its ChangeNotifier and
 * reposts it, so a burst of changes fires once after a quiet period: 4000 ms for kind 0 and 800 ms
 * otherwise. The action must be a ChangeNotifier, or the cast fails.
 */
package app.link;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

public final class DebouncingObserver extends ContentObserver {
    public final int kind;
    public final Handler handler;
    public final Runnable action;

    public DebouncingObserver(Handler handler, Runnable action, int kind) {
        super(handler);
        this.kind = kind;
        this.handler = handler;
        this.action = action;
    }

    @Override
    public final void onChange(boolean selfChange, Uri uri) {
        Handler handler = this.handler;
        Runnable runnable = this.action;
        switch (this.kind) {
            case 0:
                ChangeNotifier changeNotifier = (ChangeNotifier) runnable;
                handler.removeCallbacks(changeNotifier);
                // With the 800 ms delay, changes at 0, 500 and 1000 ms yield a single run at about
                // 1800 ms.
                handler.postDelayed(changeNotifier, 4000L);
                return;
            default:
                ChangeNotifier changeNotifier2 = (ChangeNotifier) runnable;
                handler.removeCallbacks(changeNotifier2);
                handler.postDelayed(changeNotifier2, 800L);
                return;
        }
    }
}
