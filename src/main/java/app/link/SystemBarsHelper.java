/*
 * Mask 24 covers the light status bar and light navigation bar flags, so passing 0 turns both off.
 */
package app.link;

import android.view.WindowInsetsController;

public abstract class SystemBarsHelper {
    public static void clearLightSystemBars(WindowInsetsController windowInsetsController) {
        windowInsetsController.setSystemBarsAppearance(0, 24);
    }
}
