/*
 * The shared empty, read-only list.
 */
package app.collections;

import java.util.AbstractList;
import java.util.RandomAccess;

public final class EmptyList extends AbstractList implements RandomAccess {
    /**
     * The one shared instance; the list holds no state.
     */
    public static final EmptyList INSTANCE = new EmptyList();

    @Override
    public final Object get(int index) {
        // Every index fails, negative ones included, since size is always 0; index 3 gives
        // "...element at index 3.".
        throw new IndexOutOfBoundsException("Empty list doesn't contain element at index " + index + '.');
    }

    @Override
    public final int size() {
        return 0;
    }
}
