/*
 * Relays controller events to MediaSessionMonitor. A metadata change forces a publish with fresh
 * artwork, and a playback change republishes without forcing it. A destroyed session triggers a
 * new lookup of active sessions.
 */
package app.link;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.PlaybackState;

public final class MediaCallback extends MediaController.Callback {
    public final MediaSessionMonitor watcher;

    public MediaCallback(MediaSessionMonitor mediaSessionMonitor) {
        this.watcher = mediaSessionMonitor;
    }

    @Override
    public final void onMetadataChanged(MediaMetadata mediaMetadata) {
        this.watcher.publishMetadata(true);
    }

    @Override
    public final void onPlaybackStateChanged(PlaybackState playbackState) {
        this.watcher.publishMetadata(false);
    }

    @Override
    public final void onSessionDestroyed() {
        this.watcher.refreshController(null);
    }
}
