/*
 * Holder that computes a value on the first request and caches it, using the UNINITIALIZED
 * sentinel to mean no value yet. The holder itself is the lock that guards the one-time run of the
 * initializer.
 */
package app.holders;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;

public final class LazyValue implements Serializable {
    /**
     * Volatile so that the unsynchronized fast path in getValue sees a value written under the
     * lock.
     */
    public volatile Object value;
    public Function0 initializer;
    public final Object lock;

    public LazyValue(Function0 initializer) {
        this.value = SentinelResult.UNINITIALIZED;
        this.lock = this;
        this.initializer = initializer;
    }

    public final Object getValue() {
        Object result = this.value;
        if (result != SentinelResult.UNINITIALIZED) {
            return result;
        }
        // Double-checked initialization; the initializer is released once it has run
        synchronized (this.lock) {
            Object current = this.value;
            if (current == SentinelResult.UNINITIALIZED) {
                Function0 task = this.initializer;
                // The initializer is nulled only after a value is stored, so reaching this point
                // means it has not run yet.
                Intrinsics.checkNotNull(task);
                current = task.invoke();
                this.value = current;
                this.initializer = null;
            }
            return current;
        }
    }

    public final String toString() {
        // Calls getValue only once a value exists, so printing never triggers the initializer.
        return this.value != SentinelResult.UNINITIALIZED ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
