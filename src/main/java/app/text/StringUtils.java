/*
 * String helpers of the link code, handed on to Kotlin's own text functions: trimming, cutting to
 * a length, the part after the last delimiter, the main part of a MIME type, and char searches.
 */
package app.text;

import kotlin.text.StringsKt;

public abstract class StringUtils {
    public static CharSequence trim(CharSequence text) {
        return StringsKt.trim(text);
    }

    // At most the first n characters.
    public static String take(String text, int n) {
        return StringsKt.take(text, n);
    }

    // The part after the last delimiter, or missing when there is none.
    public static String substringAfterLast(String text, char delimiter, String missing) {
        return StringsKt.substringAfterLast(text, delimiter, missing);
    }

    // "image/png" gives "image"; a type without '/' is returned whole.
    public static String mainType(String mimeType) {
        return StringsKt.substringBefore(mimeType, '/', mimeType);
    }

    public static boolean contains(CharSequence text, char ch) {
        return StringsKt.contains(text, ch, false);
    }

    // -1 when ch does not occur.
    public static int lastIndexOf(String text, char ch) {
        return StringsKt.lastIndexOf(text, ch, StringsKt.getLastIndex(text), false);
    }
}
