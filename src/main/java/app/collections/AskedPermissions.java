/*
 * The permissions asked for before, as read when the "main" preferences hold no "asked" set.
 */
package app.collections;

import java.util.Collections;
import java.util.Set;

public abstract class AskedPermissions {
    public static final Set NONE = Collections.emptySet();
}
