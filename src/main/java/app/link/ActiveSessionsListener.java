/*
 * Passes the system's updated list of active media sessions straight to
 * MediaSessionMonitor.refreshController. The monitor then picks from that list instead of querying
 * the session manager again.
 */
package app.link;

import android.media.session.MediaSessionManager;

import java.util.List;

public final class ActiveSessionsListener implements MediaSessionManager.OnActiveSessionsChangedListener {
    public final MediaSessionMonitor watcher;

    public ActiveSessionsListener(MediaSessionMonitor mediaSessionMonitor) {
        this.watcher = mediaSessionMonitor;
    }

    @Override
    public final void onActiveSessionsChanged(List list) {
        this.watcher.refreshController(list);
    }
}
