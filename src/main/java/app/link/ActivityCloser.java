/*
 * Acts on an activity chosen by tag. Tags 0 and 1 finish it as a RingActivity, and any other tag
 * refreshes it as a MainActivity. The caller must pass the matching activity type, or the cast
 * throws ClassCastException.
 */
package app.link;

import android.app.Activity;

import com.zenlazo.deskdroid.companion.MainActivity;
import com.zenlazo.deskdroid.companion.RingActivity;

/** Finishes a RingActivity, or refreshes the MainActivity, depending on the tag. */
public final class ActivityCloser implements Runnable {
    public final int tag;
    public final Activity activity;

    public ActivityCloser(Activity activity, int tag) {
        this.tag = tag;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (tag) {
            case 0:
                ((RingActivity) activity).finish();
                return;
            case 1:
                ((RingActivity) activity).finish();
                return;
            default:
                ((MainActivity) activity).refreshStatus();
        }
    }
}
