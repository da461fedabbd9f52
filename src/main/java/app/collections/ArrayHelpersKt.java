/*
 * Array helpers: a linear membership test that matches null by identity and other elements by
 * equals, and a conversion to a list that picks the shared EmptyList, a singleton list or a new
 * ArrayList depending on the length.
 */
package app.collections;

import app.link.AppUtilKt;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

public abstract class ArrayHelpersKt extends AppUtilKt {
    /**
     * Each branch leaves i at the first match or sets it to -1, so the result only says whether
     * some index matched. For example, {"a", null} searched for null stops at i = 1 and returns
     * true.
     */
    public static boolean contains(Object[] array, Object element) {
        Intrinsics.checkNotNullParameter(array, "<this>");
        int i;
        if (element == null) {
            i = 0;
            int length = array.length;
            while (true) {
                if (i >= length) {
                    i = -1;
                    break;
                } else if (array[i] == null) {
                    break;
                } else {
                    i++;
                }
            }
        } else {
            i = 0;
            int length = array.length;
            while (true) {
                if (i >= length) {
                    i = -1;
                    break;
                } else if (element.equals(array[i])) {
                    break;
                } else {
                    i++;
                }
            }
        }
        return i >= 0;
    }

    /**
     * Only arrays of two or more elements are copied into a growable ArrayList.
     */
    public static List toList(Object[] array) {
        Intrinsics.checkNotNullParameter(array, "<this>");
        int length = array.length;
        if (length == 0) {
            return EmptyList.INSTANCE;
        }
        if (length != 1) {
            return new ArrayList(new ArrayView(array, false));
        }
        return AppUtilKt.singletonListOf(array[0]);
    }
}
