/*
 * Builders that make lists from varargs arrays, plus the index of a list's last element.
 */
package app.collections;

import app.link.AppUtilKt;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ListBuildersKt extends AppUtilKt {
    /**
     * The elements are wrapped in an ArrayView with the flag true and then copied, so the result
     * is a new, growable ArrayList.
     */
    public static ArrayList arrayListOf(Object... elements) {
        if (elements.length == 0) {
            return new ArrayList();
        }
        return new ArrayList(new ArrayView(elements, true));
    }

    /**
     * Returns -1 for an empty list, so index arithmetic that uses it must allow for that.
     */
    public static final int lastIndex(List list) {
        return list.size() - 1;
    }

    /**
     * Non-empty input comes back from Arrays.asList, a fixed-size list backed by the caller's
     * array, so writes show in both. Empty input gets the shared EmptyList.
     */
    public static List listOf(Object... elements) {
        if (elements.length > 0) {
            List list = Arrays.asList(elements);
            Intrinsics.checkNotNullExpressionValue(list, "asList(...)");
            return list;
        }
        return EmptyList.INSTANCE;
    }
}
