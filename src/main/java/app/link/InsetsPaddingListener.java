/*
 * Pads the view by the combined system-bar and display-cutout insets each time insets are
 * dispatched, keeping its content clear of bars and notches.
 */
package app.link;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

import kotlin.jvm.internal.Intrinsics;

public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    public InsetsPaddingListener() {
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        Intrinsics.checkNotNullParameter(view, "v");
        Intrinsics.checkNotNullParameter(windowInsets, "insets");
        // For the combined mask, each side takes the larger inset. For example, a top status bar
        // of 63 with a cutout of 80 gives a top padding of 80.
        Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
        Intrinsics.checkNotNullExpressionValue(insets, "getInsets(...)");
        view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        // Returned unchanged, so the insets are not consumed by this listener.
        return windowInsets;
    }
}
