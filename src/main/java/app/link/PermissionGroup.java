/*
 * Holds one permission row: string resource ids for its title and message, the permission names it
 * covers, and mutable slots for its TextViews.
 */
package app.link;

import android.widget.TextView;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class PermissionGroup {
    /**
     * May be empty; TaskRunner treats that as a request for notification-listener settings.
     */
    public final List permissions;
    public TextView hintView;
    public TextView status;
    public final int messageRes;
    public final int titleRes;
    public TextView button;

    public PermissionGroup(int titleRes, int messageRes, List<String> permissions) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        this.titleRes = titleRes;
        this.messageRes = messageRes;
        this.permissions = permissions;
    }
}
