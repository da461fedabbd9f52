/*
 * The names of the clip files that MediaRequest writes under the cache's clip folder:
 * "clip-" followed by the epoch milliseconds and ".png".
 */
package patterns;

import java.util.regex.Pattern;

public final class ClipNamePattern {
    public final Pattern pattern = Pattern.compile("clip-[0-9]+\\.png");
}
