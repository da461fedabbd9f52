/*
 * Click listener whose action depends on kind. Kind 0 opens the app's system details page from
 * MainActivity, kind 1 runs a TaskRunner job directly, and any other kind finishes a RingActivity.
 * target must have the type its kind expects, or the cast throws ClassCastException.
 */
package app.link;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.zenlazo.deskdroid.companion.MainActivity;
import com.zenlazo.deskdroid.companion.RingActivity;

public final class ClickHandler implements View.OnClickListener {
    public final Object target;
    public final int kind;

    public ClickHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.target;
                mainActivity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", mainActivity.getPackageName(), null)));
                return;
            case 1:
                TaskRunner taskRunner = (TaskRunner) this.target;
                // Runs the job on the thread delivering the click and ignores its return value.
                taskRunner.invoke();
                return;
            default:
                RingActivity ringActivity = (RingActivity) this.target;
                ringActivity.finish();
                return;
        }
    }
}
