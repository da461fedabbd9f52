/*
 * Shows a lock-screen ringing screen that raises the alarm volume to its maximum, loops an alarm
 * sound and vibrates until the activity finishes. onCreate builds the view, publishes the instance
 * in current, starts sound and vibration, schedules a two-minute finish and broadcasts ringing on.
 * onDestroy undoes each of those steps, restores the saved alarm volume and broadcasts ringing
 * off. Every way of stopping ends in finish: the button, the cutoff, or another component that
 * reaches the activity through current.
 */
package com.zenlazo.deskdroid.companion;

import app.link.CompanionServer;

import android.app.Activity;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

/** Full-screen "Ringing…" screen with a Stop button: loops the alarm sound + vibrates
 *  until stopped (by the button, RingStop, or a 2-minute safety cutoff). */
public final class RingActivity extends Activity {
    /**
     * The live instance, read from other threads so they can finish it. volatile makes the write
     * in onCreate visible to them, and onDestroy clears it only while it still points at this
     * activity.
     */
    public static volatile RingActivity current;
    /**
     * Runs on the main looper and owns the cutoff callback, so onDestroy can remove that callback.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public MediaPlayer player;
    public Vibrator vibrator;
    /**
     * -1 means no volume was saved, so onDestroy leaves the alarm stream untouched.
     */
    public int savedAlarmVolume = -1;

    @Override
    public final void onCreate(Bundle b) {
        super.onCreate(b);
        // API 27 added these activity methods; older versions need the equivalent window flags
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 24 dp converted to pixels; the layout uses this value, half of it and double it.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(android.view.Gravity.CENTER);
        root.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this);
        title.setText(R.string.ring_title);
        title.setTextSize(26);
        title.setGravity(android.view.Gravity.CENTER);
        title.setTypeface(title.getTypeface(), android.graphics.Typeface.BOLD);
        root.addView(title);
        TextView sub = new TextView(this);
        sub.setText(R.string.ring_text);
        sub.setTextSize(16);
        sub.setGravity(android.view.Gravity.CENTER);
        sub.setPadding(0, pad / 2, 0, pad);
        root.addView(sub);
        Button stop = new Button(this);
        stop.setText(R.string.ring_stop);
        stop.setTextSize(20);
        stop.setPadding(pad * 2, pad / 2, pad * 2, pad / 2);
        stop.setOnClickListener(v -> finish());
        root.addView(stop);
        setContentView(root);
        current = this;

        // Max the *alarm* stream so it can't play quietly, then loop an alarm sound.
        AudioManager audio = getSystemService(AudioManager.class);
        // If reading or setting the volume throws, the sentinel is reset to -1 so nothing is
        // restored later.
        try {
            savedAlarmVolume = audio.getStreamVolume(AudioManager.STREAM_ALARM);
            audio.setStreamVolume(AudioManager.STREAM_ALARM,
                audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
        } catch (Exception e) { savedAlarmVolume = -1; }
        // Falls back from the user's alarm sound to their ringtone, then to the system default
        // alarm URI.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_ALARM);
        if (sound == null) sound = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE);
        if (sound == null) sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        // On any failure player is left null, so onDestroy skips it and only vibration remains.
        try {
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            player.setDataSource(this, sound);
            player.setLooping(true);
            player.prepare();
            player.start();
        } catch (Exception e) { if (player != null) player.release(); player = null; }

        Object vs = getSystemService(VIBRATOR_SERVICE);
        Vibrator vib = vs instanceof Vibrator ? (Vibrator) vs : null;
        if (vib != null && vib.hasVibrator()) {
            // Pattern: wait 0 ms, vibrate 800 ms, pause 600 ms. Repeat index 0 loops the whole
            // pattern until cancel.
            vib.vibrate(VibrationEffect.createWaveform(new long[]{0, 800, 600}, 0));
            vibrator = vib;
        }

        // 2 × 60 × 1000 = 120000 ms.
        handler.postDelayed(this::finish, 2 * 60 * 1000L);   // safety cutoff
        try {
            CompanionServer.broadcast(new JSONObject().put("t", "ringing").put("on", true));
        } catch (JSONException e) {
            // JSONException is checked, so sneakyThrow rethrows it unwrapped.
            throw sneakyThrow(e);
        }
    }

    @Override
    public final void onDestroy() {
        // Drops the pending cutoff so finish is not posted after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            // stop can throw if playback never reached a started state; release still runs after
            // it.
            try { player.stop(); } catch (Exception ignored) {}
            player.release();
        }
        player = null;
        if (vibrator != null) vibrator.cancel();
        if (savedAlarmVolume >= 0) {
            try { getSystemService(AudioManager.class)
                  .setStreamVolume(AudioManager.STREAM_ALARM, savedAlarmVolume, 0); } catch (Exception ignored) {}
        }
        // A newer RingActivity may already have replaced current, and clearing it here would lose
        // that reference.
        if (current == this) current = null;
        try {
            CompanionServer.broadcast(new JSONObject().put("t", "ringing").put("on", false));
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
        super.onDestroy();
    }

    /** Rethrows a checked exception without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original exception is thrown unchanged while the
        // compiler sees no checked throw. The RuntimeException return type lets callers write
        // throw.
        throw (T) thrown;
    }
}
