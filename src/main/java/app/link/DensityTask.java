/*
 * A no-argument task chosen by kind. Kind 0 returns the activity's display density as a Float. Any
 * other kind schedules an ActivityCloser with kind 2 and returns Unit.INSTANCE.
 */
package app.link;

import com.zenlazo.deskdroid.companion.MainActivity;

public final class DensityTask implements kotlin.jvm.functions.Function0 {
    public final MainActivity activity;
    public final int kind;

    public DensityTask(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = this.activity;
                return Float.valueOf(mainActivity.getResources().getDisplayMetrics().density);
            default:
                MainActivity mainActivity2 = this.activity;
                // Posted through runOnUiThread so the closer runs on the main thread whichever
                // thread calls invoke().
                mainActivity2.runOnUiThread(new ActivityCloser(mainActivity2, 2));
                return kotlin.Unit.INSTANCE;
        }
    }
}
