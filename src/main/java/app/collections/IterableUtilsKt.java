/*
 * Gives a capacity hint: the real size for a Collection, otherwise a fixed guess of 10.
 */
package app.collections;

import java.util.Collection;

public abstract class IterableUtilsKt extends ListBuildersKt {
    public static int getCollectionSizeOrDefault(Iterable iterable) {
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }
}
