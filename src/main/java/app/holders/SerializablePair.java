/*
 * Immutable two-value holder with value equality, where either component may be null.
 */
package app.holders;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

public final class SerializablePair implements Serializable {
    public final Object first;
    public final Object second;

    /**
     * The first component must be Serializable, while the second has no type limit.
     */
    public SerializablePair(Serializable first, Object second) {
        this.first = first;
        this.second = second;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SerializablePair)) {
            return false;
        }
        SerializablePair pair = (SerializablePair) other;
        return Intrinsics.areEqual(this.first, pair.first) && Intrinsics.areEqual(this.second, pair.second);
    }

    public final int hashCode() {
        Object firstValue = this.first;
        int hash = 0;
        // Combines as 31 * hash(first) + hash(second), with null counting as 0. Hashes 2 and 3
        // give 65.
        int hashCode = (firstValue == null ? 0 : firstValue.hashCode()) * 31;
        Object secondValue = this.second;
        if (secondValue != null) {
            hash = secondValue.hashCode();
        }
        return hashCode + hash;
    }

    public final String toString() {
        // Formats the pair as (first, second), printing a null as null.
        return "(" + this.first + ", " + this.second + ')';
    }
}
