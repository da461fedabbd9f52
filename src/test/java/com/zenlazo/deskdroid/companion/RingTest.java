/*
 * Checks the alarm-style ringing screen: opening RingActivity must tell the linked desktop that
 * ringing is on, raise the alarm stream to its maximum, loop the chosen sound and vibrate. Each
 * way it ends (the stop button, the RingStop broadcast or a two-minute timeout) must finish the
 * activity. Once the activity is destroyed, the desktop must hear that ringing is off and all of
 * the above must be undone. phoneSettings runs before each test, so the sound source and the
 * starting alarm volume are known.
 */
package com.zenlazo.deskdroid.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class RingTest extends LinkTestBase {
    /**
     * The ringtone the phone settings point at; with no alarm sound set, the activity must play
     * this one.
     */
    static final Uri RINGTONE = Uri.parse("content://media/internal/audio/media/7");
    AudioManager audio;

    @Before
    public void phoneSettings() {
        // no alarm sound is chosen, a ringtone is
        Settings.System.putString(context.getContentResolver(), Settings.System.RINGTONE, RINGTONE.toString());
        // The shadow player cannot prepare a source it has no media info for, so the ringtone is
        // registered first.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, RINGTONE), new ShadowMediaPlayer.MediaInfo(600_000, 0));
        audio = context.getSystemService(AudioManager.class);
        // 2 is below the maximum, so the raised volume can be told apart from the restored one.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
    }

    /**
     * Runs the activity through setup and requires that the first desktop message is ringing on.
     */
    ActivityController<RingActivity> ring(Desktop desktop) throws Exception {
        ActivityController<RingActivity> controller = Robolectric.buildActivity(RingActivity.class).setup();
        assertEquals("{\"t\":\"ringing\",\"on\":true}", desktop.next().toString());
        return controller;
    }

    /** Android destroys the activity once it finished; then the ringing has to stop. */
    void assertStops(ActivityController<RingActivity> controller, Desktop desktop) throws Exception {
        // Stopping only finishes the activity; the cleanup is checked after the controller drives
        // it through destroy.
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        assertEquals("{\"t\":\"ringing\",\"on\":false}", desktop.next().toString());
        // Back to the 2 set in phoneSettings.
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertFalse(shadowOf(context.getSystemService(Vibrator.class)).isVibrating());
        assertNull(RingActivity.current);
    }

    @Test
    public void ringsUntilStopIsPressed() throws Exception {
        Desktop desktop = Desktop.linked();
        ActivityController<RingActivity> controller = ring(desktop);
        RingActivity activity = controller.get();
        // The layout is one column under the content view: title, text, then the stop button.
        ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
        ViewGroup column = (ViewGroup) root.getChildAt(0);
        assertEquals(context.getString(R.string.ring_title), ((TextView) column.getChildAt(0)).getText().toString());
        assertEquals(context.getString(R.string.ring_text), ((TextView) column.getChildAt(1)).getText().toString());
        // Shown over the lock screen, and turning the screen on.
        assertTrue(shadowOf(activity).getShowWhenLocked() && shadowOf(activity).getTurnScreenOn());
        // The alarm volume is at its maximum while ringing.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertEquals(RINGTONE, shadowOf(activity.player).getSourceUri());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(activity.player).getState());
        assertTrue(activity.player.isLooping());
        assertTrue(shadowOf(context.getSystemService(Vibrator.class)).isVibrating());
        Button stop = (Button) column.getChildAt(2);
        assertEquals(context.getString(R.string.ring_stop), stop.getText().toString());
        stop.performClick();
        assertStops(controller, desktop);
    }

    @Test
    public void ringStopBroadcastEndsIt() throws Exception {
        Desktop desktop = Desktop.linked();
        ActivityController<RingActivity> controller = ring(desktop);
        // An explicit broadcast to RingStop, delivered once idle runs the looper.
        context.sendBroadcast(new Intent().setComponent(new ComponentName(context, RingStop.class)));
        idle();
        assertStops(controller, desktop);
    }

    @Test
    public void stopsByItselfAfterTwoMinutes() throws Exception {
        Desktop desktop = Desktop.linked();
        ActivityController<RingActivity> controller = ring(desktop);
        // At 119 seconds the timer has not fired; one more second reaches 120 and finishes the
        // activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertFalse(controller.get().isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertStops(controller, desktop);
    }
}
