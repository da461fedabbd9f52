/*
 * The mask covers the light status bar and light navigation bar flags, so passing 0 turns both off.
 */
package app.link;

import android.view.WindowInsetsController;

public abstract class SystemBarsHelper {
    public static void clearLightSystemBars(WindowInsetsController windowInsetsController) {
        windowInsetsController.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
}
