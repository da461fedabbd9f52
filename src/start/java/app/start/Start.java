/*
 * Starts the app in Robolectric, its host here, as a phone would. With no arguments, or a pairing
 * key alone, it turns notification access on, creates and resumes MainActivity, prints the text
 * of its screen and saves a picture of it, creates and connects the Listener, hands the pairing
 * key (the one given, or a fresh random one that it prints) to KeyReceiver as the desktop does, and
 * serves link clients of this machine until standard input closes, running the main looper so that
 * the screen follows. Given a main class of the app and its arguments instead (TrashHelper,
 * ClipHelper), it runs that class's main in the same host, as app_process does on a phone.
 */
package app.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.zenlazo.deskdroid.companion.KeyReceiver;
import com.zenlazo.deskdroid.companion.Listener;
import com.zenlazo.deskdroid.companion.MainActivity;
import com.zenlazo.deskdroid.companion.R;

import java.io.File;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static void main(String[] args) {
        // The arguments reach the Robolectric sandbox, which has its own class loader, as a property.
        System.setProperty("start.args", String.join("\n", args));
        Result result = new JUnitCore().run(Request.method(Start.class, "run"));
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String joined = System.getProperty("start.args", "");
        String[] args = joined.isEmpty() ? new String[0] : joined.split("\n", -1);
        if (args.length > 0 && args[0].matches("[A-Za-z_.]+")) {
            String name = args[0].contains(".") ? args[0] : "com.zenlazo.deskdroid.companion." + args[0];
            Class.forName(name).getMethod("main", String[].class)
                    .invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
            return;
        }
        Context context = RuntimeEnvironment.getApplication();
        ComponentName listenerName = new ComponentName(context, Listener.class);
        Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners",
                listenerName.flattenToString());

        // Android shows the installed package's icon; Robolectric's package manager is told it here.
        shadowOf(context.getPackageManager()).setApplicationIcon(context.getPackageName(),
                context.getDrawable(R.drawable.ic_launcher));
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        View content = screen.get().getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        collectText(content, text);
        System.out.print(text);
        File picture = new File("target/main-screen.png");
        Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        content.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved a picture of the main screen to " + picture.getAbsolutePath());

        ServiceController<Listener> listener = Robolectric.buildService(Listener.class).create();
        listener.get().onListenerConnected();

        String key = args.length > 0 ? args[0] : null;
        if (key == null) {
            byte[] secret = new byte[32];
            new SecureRandom().nextBytes(secret);
            key = HexFormat.of().formatHex(secret);
            System.out.println("pairing key: " + key);
        }
        context.sendBroadcast(new Intent().setComponent(new ComponentName(context, KeyReceiver.class)).putExtra("key", key));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("serving the link as deskdroid_companion until standard input closes");
        System.out.flush();

        CountDownLatch inputClosed = new CountDownLatch(1);
        Thread reader = new Thread(() -> {
            try {
                while (System.in.read() >= 0) {
                    // only the end of input matters
                }
            } catch (Exception ignored) {
            }
            inputClosed.countDown();
        });
        reader.setDaemon(true);
        reader.start();
        CharSequence shown = screen.get().linkTitle.getText();
        while (!inputClosed.await(50, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!shown.toString().contentEquals(screen.get().linkTitle.getText())) {
                shown = screen.get().linkTitle.getText();
                System.out.println("main screen: " + shown);
            }
        }
        listener.get().onListenerDisconnected();
        listener.destroy();
        screen.pause().stop().destroy();
    }

    /** The text of the visible text views under view, one a line, in layout order. */
    public static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), text);
            }
        }
    }
}
