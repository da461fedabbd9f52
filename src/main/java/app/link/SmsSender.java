/*
 * Sends one text message and reports its outcome exactly once. invoke() checks the permission, the
 * device's messaging feature and an SmsManager, then splits the body into parts. It registers a
 * receiver on a fresh action and gives the platform one one-shot PendingIntent per part. It then
 * waits up to 25 seconds on a latch sized to the part count and maps the recorded result code to a
 * short failure code. In every path it unregisters the receiver and replies through
 * SocketClient.replyDone. The receiver is registered without a Handler, so invoke() has to run off the
 * main thread for the callbacks to reach the latch.
 */
package app.link;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SmsManager;

import kotlin.Unit;

import com.zenlazo.deskdroid.companion.Listener;

import kotlin.jvm.functions.Function0;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Sends a text: divide [body], PendingIntent per part, await each part's callback. */
public final class SmsSender implements Function0 {
    /**
     * host must be a Listener: invoke() casts it to one and uses it as the Context, so any other Host
     * throws ClassCastException.
     */
    public final Host host;
    public final String address;
    public final String body;
    public final SocketClient responder;
    /**
     * Passed back with the reply so the panel can match it to its request.
     */
    public final Object requestId;

    public SmsSender(Host host, String address, String body,
                     SocketClient responder, Object requestId) {
        this.host = host;
        this.address = address;
        this.body = body;
        this.responder = responder;
        this.requestId = requestId;
    }

    @Override
    public Object invoke() {
        // Every branch below overwrites this; null at the end means the message went out.
        String failWhy = "failed";
        Context context = (Listener) host;
        if (context.checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            failWhy = "no-permission";
        } else if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING)) {
            failWhy = "no-sms"; // tablet / non-phone device: no SMS at all
        } else {
            // Android 12 and later use the system-service lookup, which may return null; earlier
            // versions use the default instance.
            SmsManager sm = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    ? context.getSystemService(SmsManager.class) : SmsManager.getDefault();
            if (sm == null) {
                failWhy = "no-sms";
            } else {
                // A body longer than one message's limit comes back as several parts; a
                // 200-character plain-text body usually gives two.
                ArrayList<String> parts = sm.divideMessage(body);
                // The nanoTime suffix makes the action unique per send, so two sends running at
                // once never count down each other's latch.
                String action = context.getPackageName() + ".SMS_SENT." + System.nanoTime();
                // One count per part, so with three parts the await below returns only after three
                // sent callbacks.
                CountDownLatch latch = new CountDownLatch(parts.size());
                AtomicInteger result = new AtomicInteger(Activity.RESULT_OK);
                // The receiver gets the shared result and latch; its callbacks are what open the
                // latch.
                ResultWaiter receiver = new ResultWaiter(result, latch);
                // Android 13 accepts an export flag; NOT_EXPORTED keeps broadcasts from other apps
                // out of this receiver.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    context.registerReceiver(receiver, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
                else
                    context.registerReceiver(receiver, new IntentFilter(action));
                PendingIntent[] sent = new PendingIntent[parts.size()];
                try {
                    // Each part uses its own request code i; with equal codes and the same Intent,
                    // the PendingIntents would collapse into one shared intent.
                    for (int i = 0; i < sent.length; i++)
                        sent[i] = PendingIntent.getBroadcast(context, i,
                                new Intent(action).setPackage(context.getPackageName()),
                                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                    // No service-center address and no delivery intents are given, so only the
                    // sent status of each part is tracked.
                    sm.sendMultipartTextMessage(address, null, parts, new ArrayList<>(Arrays.asList(sent)), null);
                    // If any part has not reported within 25 seconds, the reply is a timeout, even
                    // when earlier parts succeeded.
                    if (!latch.await(25, TimeUnit.SECONDS)) {
                        failWhy = "timeout";
                    } else {
                        // Only the code held in result after the latch opens decides the reply;
                        // unknown codes fall to "failed".
                        switch (result.get()) {
                            case SmsManager.RESULT_ERROR_NO_SERVICE:
                                failWhy = "no-service"; break;
                            case SmsManager.RESULT_ERROR_RADIO_OFF:
                                failWhy = "radio-off"; break;
                            case Activity.RESULT_OK:
                                failWhy = null; break;
                            default:
                                failWhy = "failed";
                        }
                    }
                } catch (SecurityException se) {
                    // Covers a permission loss after the earlier check, thrown by registering or
                    // sending.
                    failWhy = "no-permission";
                } catch (Exception e) {
                    failWhy = "failed";
                } finally {
                    // Runs on every path, including timeout and errors; a failed unregister is
                    // ignored so the reply still goes out.
                    try { context.unregisterReceiver(receiver); } catch (Exception ignored) { }
                }
            }
        }
        // null means sent; otherwise a code the panel shows.
        SocketClient.replyDone(responder, requestId, failWhy);
        return Unit.INSTANCE;
    }
}
