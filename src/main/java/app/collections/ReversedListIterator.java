/*
 * List iterator over a ReversedList that drives a delegate iterator backwards. Next and previous
 * are swapped, and indexes are mirrored against the view's last index. Both iterators share the
 * cursor position, so every move goes through the delegate.
 */
package app.collections;

import java.util.ListIterator;

public final class ReversedListIterator implements ListIterator {
    public final ListIterator delegate;
    public final ReversedList list;

    public ReversedListIterator(ReversedList reversedList, int i) {
        this.list = reversedList;
        // Starting at view position i puts the delegate cursor at size - i, so view position 0
        // starts past the delegate's last element.
        this.delegate = reversedList.delegate.listIterator(ListUtilsKt.reversePositionIndex(reversedList, i));
    }

    public final void add(Object obj) {
        ListIterator listIterator = this.delegate;
        listIterator.add(obj);
        // The delegate's add leaves its cursor after the new element, and stepping back puts it
        // before it. The view's next then returns what it would have returned anyway, and the
        // view's previous returns the new element.
        listIterator.previous();
    }

    public final boolean hasNext() {
        return this.delegate.hasPrevious();
    }

    public final boolean hasPrevious() {
        return this.delegate.hasNext();
    }

    public final Object next() {
        return this.delegate.previous();
    }

    public final int nextIndex() {
        // With 5 elements and a delegate previousIndex of 4, the view's nextIndex is 4 - 4 = 0.
        return ListBuildersKt.lastIndex(this.list) - this.delegate.previousIndex();
    }

    public final Object previous() {
        return this.delegate.next();
    }

    public final int previousIndex() {
        return ListBuildersKt.lastIndex(this.list) - this.delegate.nextIndex();
    }

    public final void remove() {
        this.delegate.remove();
    }

    public final void set(Object obj) {
        this.delegate.set(obj);
    }
}
