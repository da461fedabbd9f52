/*
 * Mutable list view that shows an ArrayList in reverse order without copying it. Every read, write
 * and insertion goes to the shared delegate after ListUtilsKt mirrors its index, so a change made
 * through either side shows in the other.
 */
package app.collections;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public final class ReversedList extends AbstractList implements List {
    public final ArrayList delegate;

    public ReversedList(ArrayList arrayList) {
        this.delegate = arrayList;
    }

    /**
     * Insertion uses the position mapping, so add(0, x) appends x to the delegate and add(size, x)
     * puts x at its front.
     */
    public final void add(int i, Object obj) {
        this.delegate.add(ListUtilsKt.reversePositionIndex(this, i), obj);
    }

    public final void clear() {
        this.delegate.clear();
    }

    public final Object get(int i) {
        return this.delegate.get(ListUtilsKt.reverseElementIndex(this, i));
    }

    public final Iterator iterator() {
        // Iteration starts at view index 0, which is the delegate's end.
        return new ReversedListIterator(this, 0);
    }

    public final ListIterator listIterator() {
        return new ReversedListIterator(this, 0);
    }

    public final Object remove(int i) {
        return this.delegate.remove(ListUtilsKt.reverseElementIndex(this, i));
    }

    public final Object set(int i, Object obj) {
        return this.delegate.set(ListUtilsKt.reverseElementIndex(this, i), obj);
    }

    public final int size() {
        return this.delegate.size();
    }

    public final ListIterator listIterator(int i) {
        return new ReversedListIterator(this, i);
    }
}
