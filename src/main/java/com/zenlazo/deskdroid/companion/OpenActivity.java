/*
 * A trampoline activity with no UI that acts on a notification tap forwarded through
 * Listener.bridge. The (key, timestamp) pair is cleared as soon as it is read, so each pair is
 * used at most once. If the pair is fresh and the Listener instance is running, the active
 * notification with that key has its content intent sent. Every path then finishes without a
 * transition animation.
 */
package com.zenlazo.deskdroid.companion;

import app.holders.SerializablePair;
import app.link.ActivityOptionsHelper;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Notification;
import android.app.PendingIntent;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

public final class OpenActivity extends Activity {
   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      SerializablePair pending = Listener.bridge;
      if (pending != null) {
         String key = (String)pending.first;
         long at = ((Number)pending.second).longValue();
         Listener.bridge = null;
         // Only a tap forwarded within the last 15 seconds is acted on
         long maxAge = 15000L;
         // For example, a pair stamped 10000 is acted on at time 24000, since 14000 is within the
         // limit, but is skipped at 26000; the activity finishes either way.
         if (System.currentTimeMillis() - at <= maxAge) {
            Listener listener = Listener.instance;
            if (listener != null) {
               StatusBarNotification notification = listener.findActiveNotification(key);
               if (notification != null) {
                  PendingIntent contentIntent = notification.getNotification().contentIntent;
                  if (contentIntent != null) {
                     try {
                        // From API 34 the intent is sent with this activity as context and with
                        // options that allow a background activity start; older versions use a
                        // plain send().
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                           ActivityOptions options = ActivityOptionsHelper.allowBackgroundActivityStart(ActivityOptions.makeBasic());
                           contentIntent.send(this, 0, null, null, null, null, options.toBundle());
                        } else {
                           contentIntent.send();
                        }
                     } catch (PendingIntent.CanceledException e) {
                        // A cancelled intent finishes the activity right away, so the notification
                        // is never dismissed.
                        this.finish();
                        this.overridePendingTransition(0, 0);
                        return;
                     }

                     // Dismiss the notification once opened
                     if ((notification.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                        listener.cancelNotification(key);
                     }
                  }
               }
            }
         }
      }

      this.finish();
      this.overridePendingTransition(0, 0);
   }
}
