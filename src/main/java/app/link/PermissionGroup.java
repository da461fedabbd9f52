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
    public TextView actionView;
    public TextView status;
    public final int messageRes;
    public final int titleRes;
    public TextView button;

    public PermissionGroup(int i, int i2, List<String> list) {
        Intrinsics.checkNotNullParameter(list, "permissions");
        this.titleRes = i;
        this.messageRes = i2;
        this.permissions = list;
    }
}
