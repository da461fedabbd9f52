/*
 * Collects the result code of an ordered broadcast and releases a waiting thread through the
 * shared latch.
 */
package app.link;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public final class ResultWaiter extends BroadcastReceiver {
    public final AtomicInteger resultCode;
    public final CountDownLatch done;

    public ResultWaiter(AtomicInteger atomicInteger, CountDownLatch countDownLatch) {
        super();
        this.resultCode = atomicInteger;
        this.done = countDownLatch;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // RESULT_OK is never recorded, and compareAndSet keeps the first other code only while
        // resultCode still holds RESULT_OK. The latch counts down on every receive, so the waiter is
        // released even when nothing is recorded.
        if (getResultCode() != Activity.RESULT_OK) {
            this.resultCode.compareAndSet(Activity.RESULT_OK, getResultCode());
        }
        this.done.countDown();
    }
}
