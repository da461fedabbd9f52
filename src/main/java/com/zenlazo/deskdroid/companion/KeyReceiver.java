/*
 * Broadcast receiver that sets the shared secret for CompanionServer from a hex string extra named
 * key. An odd-length or unparsable string, or a result that is not 32 bytes, is dropped silently
 * and the current key stays as it was.
 */
package com.zenlazo.deskdroid.companion;

import app.link.AppUtilKt;
import app.link.CompanionServer;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.service.notification.NotificationListenerService;

import kotlin.jvm.internal.Intrinsics;

public final class KeyReceiver extends BroadcastReceiver {
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        String hex = intent.getStringExtra("key");
        byte[] key = null;
        if(hex != null){
            // A string of odd length cannot be split into byte pairs.
            if(hex.length() % 2 != 0) {
                hex = null;
            }
            if(hex != null){
                // Hex-decode the key; only a 32-byte result is accepted
                try {
                    byte[] bytes = new byte[(hex.length() / 2)];
                    for(int i = 0 ; i < hex.length() / 2 ; i++) {
                        String substring = hex.substring(i * 2, (i * 2) + 2);
                        Intrinsics.checkNotNullExpressionValue(substring, "substring(...)");
                        AppUtilKt.checkRadix(16);
                        // Each two-character pair parses to 0..255 and is narrowed to a byte, so
                        // "ff" becomes -1. A non-hex pair throws and discards the whole key.
                        bytes[i] = (byte) Integer.parseInt(substring, 16);
                    }
                    key = bytes;
                } catch(NumberFormatException unused) {
                }
                if(key != null){
                    // A valid key is therefore 64 hex characters long.
                    if(key.length != 32) {
                        key = null;
                    }
                    if(key != null){
                        CompanionServer.secretKey = key;
                        // When no client is connected, asks the system to rebind the Listener
                        // notification service. A failure of that request is ignored, and the new
                        // key stays set.
                        if(!CompanionServer.hasActiveClients()) {
                            try {
                                NotificationListenerService.requestRebind(new ComponentName(context, Listener.class));
                            } catch(Exception ignored) {
                            }
                        }
                    }
                }
            }
        }
    }
}
