/*
 * A no-argument task chosen by kind. Kind 0 returns the activity's display density as a Float. Any
 * other kind schedules an ActivityCloser with kind 2 and returns Unit.INSTANCE.
 */
package app.link;

import com.zenlazo.deskdroid.companion.MainActivity;

public final class DensityTask implements kotlin.jvm.functions.Function0 {
    public final MainActivity activity;
    public final int kind;

    public DensityTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return Float.valueOf(this.activity.getResources().getDisplayMetrics().density);
            default:
                MainActivity mainActivity = this.activity;
                // Posted through runOnUiThread so the closer runs on the main thread whichever
                // thread calls invoke().
                mainActivity.runOnUiThread(new ActivityCloser(mainActivity, 2));
                return kotlin.Unit.INSTANCE;
        }
    }
}
