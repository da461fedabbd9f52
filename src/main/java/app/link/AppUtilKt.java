/*
 * Static helpers shared across the link code: argument checks for radixes and ranges, a close
 * helper that keeps the original error, file locations for outbox and outgoing transfers, MIME
 * lookup, daemon thread start-up and a chunked string writer. The methods are independent except
 * that uniqueFileName builds on outboxDir. The private sneakyThrow lets closeSuppressed rethrow
 * any Throwable unchanged.
 */
package app.link;

import android.content.Context;
import android.os.Build;
import android.webkit.MimeTypeMap;

import app.text.StringUtils;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.ClassReference;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.reflect.KClass;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public abstract class AppUtilKt {
    /**
     * Accepts radixes 2 through 36 inclusive, so both 1 and 37 throw; the message embeds an IntRange
     * from 2 to 36.
     */
    public static void checkRadix(int radix) {
        if (2 > radix || radix >= 37) {
            throw new IllegalArgumentException("radix " + radix + " was not in valid range " + new IntRange(2, 36));
        }
    }

    /**
     * Closes closeable for a block that may already be failing with th. When th is null, a close
     * failure propagates as is. Otherwise the close failure is attached to th as suppressed, and
     * skipped when it is th itself, so th stays the error the caller goes on to throw.
     */
    public static final void closeSuppressed(Closeable closeable, Throwable th) throws IOException {
        try {
            if (th == null) {
                closeable.close();
                return;
            }
            try {
                closeable.close();
            } catch (Throwable th2) {
                if (th != th2) {
                    // When the API level is below 19, the suppressed error is recorded by
                    // invoking Throwable.addSuppressed reflectively with (th, th2), and nothing is recorded if
                    // that method is null; otherwise Throwable.addSuppressed is used.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        Method method = Throwable.class.getMethod("addSuppressed", Throwable.class);
                        if (method != null) {
                            method.invoke(th, th2);
                            return;
                        }
                        return;
                    }
                    th.addSuppressed(th2);
                }
            }
        } catch (Throwable th3) {
            // Any failure here, including reflection errors, is rethrown unchanged, checked or
            // not.
            throw sneakyThrow(th3);
        }
    }

    /**
     * Clamps value into [minimum, maximum]: coerceIn(15, 0, 10) returns 10 and coerceIn(-3, 0, 10)
     * returns 0. An inverted range throws rather than picking a bound.
     */
    public static int coerceIn(int value, int minimum, int maximum) {
        if (minimum > maximum) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximum + " is less than minimum " + minimum + ".");
        }
        if (value < minimum) {
            return minimum;
        }
        return value > maximum ? maximum : value;
    }

    /**
     * Prefers the external files dir and falls back to internal storage when external storage is
     * unavailable. The mkdirs result is ignored, so the directory may still be missing if creation
     * failed.
     */
    public static File outboxDir(Context context) {
        File externalFilesDir = context.getExternalFilesDir(null);
        if (externalFilesDir == null) {
            externalFilesDir = context.getFilesDir();
        }
        File file = new File(externalFilesDir, "outbox");
        file.mkdirs();
        return file;
    }

    public static File outgoingFile(Context context, String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        // Names that are empty, longer than 200 chars or start with a dot, or which contain
        // '/', are rejected before the file system is touched.
        if (name.length() == 0 || name.length() > 200 || name.startsWith(".") || StringUtils.contains(name, '/')) {
            return null;
        }
        // Returns a file only when it already exists as a regular file; a null external dir also
        // yields null.
        File externalFilesDir = context.getExternalFilesDir("outgoing");
        if (externalFilesDir != null) {
            File file = new File(externalFilesDir, name);
            if (file.isFile()) {
                return file;
            }
        }
        return null;
    }

    /**
     * kClass must be a ClassReference, or the cast fails. Primitive classes map to their box
     * types, so int becomes Integer and void becomes Void; non-primitive classes come back
     * unchanged.
     */
    public static final Class toJavaObjectType(KClass kClass) {
        Intrinsics.checkNotNullParameter(kClass, "<this>");
        Class cls = ((ClassReference) kClass).getJClass();
        if (cls.isPrimitive()) {
            String name = cls.getName();
            // Switches on String.hashCode of the primitive name, then confirms with equals, so a
            // hash match alone never picks a box type.
            switch (name.hashCode()) {
                case -1325958191:
                    if (name.equals("double")) {
                        return Double.class;
                    }
                    return cls;
                case 104431:
                    if (name.equals("int")) {
                        return Integer.class;
                    }
                    return cls;
                case 3039496:
                    if (name.equals("byte")) {
                        return Byte.class;
                    }
                    return cls;
                case 3052374:
                    if (name.equals("char")) {
                        return Character.class;
                    }
                    return cls;
                case 3327612:
                    if (name.equals("long")) {
                        return Long.class;
                    }
                    return cls;
                case 3625364:
                    if (name.equals("void")) {
                        return Void.class;
                    }
                    return cls;
                case 64711720:
                    if (name.equals("boolean")) {
                        return Boolean.class;
                    }
                    return cls;
                case 97526364:
                    if (name.equals("float")) {
                        return Float.class;
                    }
                    return cls;
                case 109413500:
                    if (name.equals("short")) {
                        return Short.class;
                    }
                    return cls;
                default:
                    return cls;
            }
        }
        return cls;
    }

    public static List singletonListOf(Object element) {
        List singletonList = Collections.singletonList(element);
        Intrinsics.checkNotNullExpressionValue(singletonList, "singletonList(...)");
        return singletonList;
    }

    /**
     * Sizes a hash map so that n entries fit under the 0.75 load factor without a resize. For
     * example, 12 gives (int)(16 + 1) = 17 and values below 3 just add one, so 2 gives 3. Negative
     * values pass through, and from 1073741824 upward the result is Integer.MAX_VALUE.
     */
    public static final int hashMapCapacity(int expectedSize) {
        if (expectedSize < 0) {
            return expectedSize;
        }
        if (expectedSize < 3) {
            return expectedSize + 1;
        }
        if (expectedSize < 1073741824) {
            return (int) ((expectedSize / 0.75f) + 1.0f);
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Lowercases the extension with Locale.ROOT so that the device locale cannot change letters
     * before the lookup. An extension with no known type gives application/octet-stream.
     */
    public static String mimeTypeOf(String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        MimeTypeMap singleton = MimeTypeMap.getSingleton();
        String extension = StringUtils.substringAfterLast(name, '.', "");
        String lowerCase = extension.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        String mimeTypeFromExtension = singleton.getMimeTypeFromExtension(lowerCase);
        return mimeTypeFromExtension == null ? "application/octet-stream" : mimeTypeFromExtension;
    }

    /**
     * name becomes the thread name, and task runs on a new thread. LinkTask passes 21, and
     * 21 & 2 is 0, so its client threads are daemons and do not keep the process alive.
     */
    public static void startDaemonThread$default(String name, Function0 task, int mask) {
        // bit 2 of the mask turns the daemon flag off
        boolean daemon = (mask & 2) == 0;
        Thread namedThread = new Thread(task::invoke);
        if (daemon) {
            namedThread.setDaemon(true);
        }
        namedThread.setName(name);
        namedThread.start();
    }

    /**
     * Returns name unchanged when neither it nor its ".part" twin exists in the outbox. Otherwise
     * it inserts " (n)" at a split point, counting n up from 2 until both candidate names are
     * free.
     */
    public static String uniqueFileName(Context context, String name) {
        File outbox = outboxDir(context);
        if (!new File(outbox, name).exists() && !new File(outbox, name + ".part").exists()) {
            return name;
        }
        // The split index is the last '.', and values of zero or less fall back to the
        // full length, which puts the counter at the end. A split index of 5 in "photo.jpg" gives
        // "photo (2).jpg", then "photo (3).jpg".
        Integer lastDot = Integer.valueOf(StringUtils.lastIndexOf(name, '.'));
        if (lastDot.intValue() <= 0) {
            lastDot = null;
        }
        int split = lastDot != null ? lastDot.intValue() : name.length();
        int i = 2;
        while (true) {
            String base = name.substring(0, split);
            Intrinsics.checkNotNullExpressionValue(base, "substring(...)");
            String extension = name.substring(split);
            Intrinsics.checkNotNullExpressionValue(extension, "substring(...)");
            String candidate = base + " (" + i + ")" + extension;
            if (!new File(outbox, candidate).exists() && !new File(outbox, candidate + ".part").exists()) {
                return candidate;
            }
            i++;
        }
    }

    /**
     * Builds the range start to end - 1 with step 1. When end is Integer.MIN_VALUE the subtraction
     * would wrap to Integer.MAX_VALUE, so the shared empty range is returned instead.
     */
    public static IntRange rangeUntil(int start, int end) {
        return end <= Integer.MIN_VALUE ? IntRange.Companion.getEMPTY() : new IntRange(start, end - 1);
    }

    /**
     * Strings under 16384 chars are encoded with one getBytes call. Longer text is encoded in
     * chunks of 8192 chars, so no full-size byte array is ever built.
     */
    public static final void writeString(FileOutputStream fileOutputStream, String text, Charset charset) throws IOException {
        Intrinsics.checkNotNullParameter(charset, "charset");
        if (text.length() < 16384) {
            byte[] bytes = text.getBytes(charset);
            Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
            fileOutputStream.write(bytes);
            return;
        }
        // Malformed or unmappable input is replaced rather than failing the write.
        CharsetEncoder encoder = charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE);
        CharBuffer charBuffer = CharBuffer.allocate(8192);
        Intrinsics.checkNotNull(encoder);
        // The output buffer holds the worst case for a full chunk, for example 3 bytes per char
        // for UTF-8, giving 24576 bytes. Encode therefore cannot report overflow, and the
        // underflow check below holds.
        ByteBuffer byteBuffer = ByteBuffer.allocate(((int) Math.ceil(encoder.maxBytesPerChar())) * 8192);
        Intrinsics.checkNotNullExpressionValue(byteBuffer, "allocate(...)");
        // number of chars carried over to the start of the buffer from the last round
        int carried = 0;
        int end;
        for (int start = 0; start < text.length(); start = end) {
            // Each round copies at most 8192 chars minus the carried ones; with one char carried,
            // 8191 new chars go after it.
            int length = text.length() - start;
            int room = 8192 - carried;
            if (length > room) {
                length = room;
            }
            end = start + length;
            char[] array = charBuffer.array();
            Intrinsics.checkNotNullExpressionValue(array, "array(...)");
            text.getChars(start, end, array, carried);
            ((Buffer) charBuffer).limit(length + carried);
            boolean carry = true;
            // endOfInput is true only on the last chunk, so the encoder may hold back a high
            // surrogate that ends a chunk instead of replacing it.
            CoderResult result = encoder.encode(charBuffer, byteBuffer, end == text.length());
            if (!result.isUnderflow()) {
                throw new IllegalStateException("Check failed.");
            }
            fileOutputStream.write(byteBuffer.array(), 0, byteBuffer.position());
            // When the encoder leaves a char unconsumed, that char is moved to index 0 and the
            // next chunk is copied in after it.
            if (charBuffer.position() != charBuffer.limit()) {
                charBuffer.put(0, charBuffer.get());
            } else {
                carry = false;
            }
            ((Buffer) charBuffer).clear();
            ((Buffer) byteBuffer).clear();
            carried = carry ? 1 : 0;
        }
    }

    /**
     * The erased generic T lets any Throwable, checked or not, be thrown without a throws clause.
     * The RuntimeException return type only lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        throw (T) th;
    }
}
