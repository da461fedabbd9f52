/*
 * Started service that reads the clip for the URI in each start intent on its own background
 * thread through ClipImageReader.
 */
package com.zenlazo.deskdroid.companion;

import app.link.ClipImageReader;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

public final class ClipReadService extends Service {
    public static final int stability;

    static {
        stability = 0;
    }

    public final IBinder onBind(Intent intent) {
        return null;
    }

    public final int onStartCommand(Intent intent, int flags, int startId) {
        Uri data;
        if (intent != null) {
            data = intent.getData();
        } else {
            data = null;
        }
        // With no URI there is nothing to read, so only this start request is stopped.
        if (data == null) {
            stopSelf(startId);
        } else {
            new Thread(new ClipImageReader(this, data, startId)).start();
        }
        // Not sticky, so the system does not restart the service with a null intent after killing
        // it.
        return START_NOT_STICKY;
    }
}
