/*
 * Sets the pending-intent background activity start mode to 1, the platform's allowed mode, and
 * returns the same options.
 */
package app.link;

import android.app.ActivityOptions;

public abstract class ActivityOptionsHelper {
    public static ActivityOptions allowBackgroundActivityStart(final ActivityOptions options) {
        return options.setPendingIntentBackgroundActivityStartMode(1);
    }
}
