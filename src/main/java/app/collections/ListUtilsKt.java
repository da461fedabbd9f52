/*
 * Translates indexes between a ReversedList view and its backing list, and removes duplicates
 * while keeping order. Element indexes address existing items, while position indexes address the
 * gaps where items are inserted, so the position range is one wider.
 */
package app.collections;

import app.link.AppUtilKt;

import kotlin.ranges.IntRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

public abstract class ListUtilsKt extends CollectionsBase {
    // Maps an element index of the reversed view to the index in the backing list
    public static final int reverseElementIndex(ReversedList reversedList, int i) {
        // The valid range is [0, size - 1]. With size 5, index 0 maps to 4 and index 4 maps to 0.
        if (i < 0 || i > reversedList.size() - 1) {
            StringBuilder sb = new StringBuilder("Element index ");
            sb.append(i);
            sb.append(" must be in range [");
            sb.append(new IntRange(0, reversedList.size() - 1));
            sb.append("].");
            throw new IndexOutOfBoundsException(sb.toString());
        }
        return reversedList.size() - 1 - i;
    }

    // Maps an insertion position of the reversed view to the position in the backing list
    public static final int reversePositionIndex(ReversedList reversedList, int i) {
        ArrayList arrayList = reversedList.delegate;
        // A position may equal size. With size 5, position 0 maps to 5, which appends at the end,
        // and position 5 maps to 0, which inserts at the front.
        if (i < 0 || i > arrayList.size()) {
            StringBuilder sb = new StringBuilder("Position index ");
            sb.append(i);
            sb.append(" must be in range [");
            sb.append(new IntRange(0, arrayList.size()));
            sb.append("].");
            throw new IndexOutOfBoundsException(sb.toString());
        }
        return arrayList.size() - i;
    }

    /**
     * Keeps the first occurrence of each element in encounter order through a LinkedHashSet, so
     * [b, a, b] gives [b, a]. One survivor gives a singleton list and none gives EmptyList.
     */
    public static List distinct(ArrayList arrayList) {
        Collection linkedHashSet = new LinkedHashSet(arrayList);
        int size = linkedHashSet.size();
        if (size == 0) {
            return EmptyList.INSTANCE;
        }
        if (size != 1) {
            return new ArrayList(linkedHashSet);
        }
        // A LinkedHashSet is not a List, so the iterator branch is the one that runs here.
        return AppUtilKt.singletonListOf(linkedHashSet instanceof List ? ((List) linkedHashSet).get(0) : linkedHashSet.iterator().next());
    }
}
