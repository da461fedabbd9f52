/*
 * A no-argument task chosen by kind. Kind 0 returns the activity's display density as a Float. Any
 * other kind schedules an ActivityCloser with kind 2 and returns b.c_2.c.
 */
package app.link;

import com.zenlazo.deskdroid.companion.MainActivity;

public final class DensityTask implements i.a_2 {
    public final MainActivity activity;
    public final int kind;

    public DensityTask(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public final Object a() {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = this.activity;
                int i = MainActivity.defaultFlags;
                return Float.valueOf(mainActivity.getResources().getDisplayMetrics().density);
            default:
                MainActivity mainActivity2 = this.activity;
                int i2 = MainActivity.defaultFlags;
                // Posted through runOnUiThread so the closer runs on the main thread whichever
                // thread calls a().
                mainActivity2.runOnUiThread(new ActivityCloser(mainActivity2, 2));
                return b.c_2.c;
        }
    }
}
