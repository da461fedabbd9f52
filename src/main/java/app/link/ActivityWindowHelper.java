/*
 * Sets RingActivity to show above the lock screen and to turn the screen on, each through its own
 * setter.
 */
package app.link;

import com.zenlazo.deskdroid.companion.RingActivity;

public abstract class ActivityWindowHelper {
    public static void showOverLockScreen(RingActivity ringActivity) {
        ringActivity.setShowWhenLocked(true);
    }

    public static void turnScreenOnWhenUnlocked(RingActivity ringActivity) {
        ringActivity.setTurnScreenOn(true);
    }
}
