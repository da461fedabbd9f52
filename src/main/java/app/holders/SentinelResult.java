/*
 * Marks a LazyValue whose initializer has not run yet.
 */
package app.holders;

public final class SentinelResult {
    public static final SentinelResult UNINITIALIZED = new SentinelResult();
}
