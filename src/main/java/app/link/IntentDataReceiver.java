/*
 * Turns each received intent into a status JSON object through Listener.batteryStatus. It stores
 * the result on the shared listener and sends it to all CompanionServer clients only when it
 * differs from the stored one.
 */
package app.link;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenlazo.deskdroid.companion.Listener;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class IntentDataReceiver extends BroadcastReceiver {
    public final Listener listener;

    public IntentDataReceiver(Listener listener) {
        this.listener = listener;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        JSONObject batteryStatus = Listener.batteryStatus(intent);
        if (batteryStatus != null) {
            JSONObject batteryInfo = this.listener.batteryInfo;
            this.listener.batteryInfo = batteryStatus;
            // Compared as serialized text, so the first reading always broadcasts, and an
            // identical repeat is stored but not sent.
            if (batteryInfo == null || !Intrinsics.areEqual(batteryInfo.toString(), batteryStatus.toString())) {
                CompanionServer.broadcast(batteryStatus);
            }
        }
    }
}
