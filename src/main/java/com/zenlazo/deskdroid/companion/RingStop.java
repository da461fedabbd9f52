/*
 * Handles a stop broadcast by finishing the current RingActivity on its UI thread; if none is
 * showing, it does nothing.
 */
package com.zenlazo.deskdroid.companion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Stops ringing: closes RingActivity, which cancels the alarm sound and vibration. */
public final class RingStop extends BroadcastReceiver {
    @Override
    public final void onReceive(Context c, Intent intent) {
        RingActivity activity = RingActivity.current;
        if (activity != null) activity.runOnUiThread(activity::finish);
    }
}
