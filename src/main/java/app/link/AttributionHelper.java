/*
 * Small wrappers around AttributionSource.Builder: one creates a builder for a uid, one sets its
 * package name to the shell package, and noOp does nothing.
 */
package app.link;

import android.content.AttributionSource;

public abstract class AttributionHelper {

    public static AttributionSource.Builder createBuilder(final int uid) {
        return new AttributionSource.Builder(uid);
    }

    public static void noOp() {
        // Intentionally empty
    }

    public static AttributionSource.Builder setShellPackage(final AttributionSource.Builder builder) {
        return builder.setPackageName("com.android.shell");
    }
}
