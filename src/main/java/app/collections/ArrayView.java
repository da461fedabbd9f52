/*
 * A read-only Collection over an array, so that an ArrayList can be filled from it in one copy.
 * A varargs array is already a private Object[], so toArray hands it over without copying.
 */
package app.collections;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Iterator;

public final class ArrayView extends AbstractCollection {
    public final Object[] values;
    public final boolean isVarargs;

    public ArrayView(Object[] values, boolean isVarargs) {
        this.values = values;
        this.isVarargs = isVarargs;
    }

    @Override
    public final Iterator iterator() {
        return Arrays.asList(this.values).iterator();
    }

    @Override
    public final int size() {
        return this.values.length;
    }

    @Override
    public final Object[] toArray() {
        Object[] array = this.values;
        if (this.isVarargs && array.getClass() == Object[].class) {
            return array;
        }
        return Arrays.copyOf(array, array.length, Object[].class);
    }
}
