/*
 * Runs TrashHelper.main in-process with the activity manager replaced by a binder answered from
 * lambdas, and checks both the single JSON line it prints and the status it exits with.
 * mediaProvider must run first in each test: it sets the service the shadow returns and logs every
 * borrow, update and release in calls, in order. run catches System.exit through a security
 * manager, so a test can call main repeatedly and compare the joined status-and-output strings.
 */
package com.zenlazo.deskdroid.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.ActivityManager;
import android.app.ContentProviderHolder;
import android.app.IActivityManager;
import android.content.AttributionSource;
import android.content.ContentValues;
import android.content.IContentProvider;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * Runs under Robolectric with the shadow below, so ActivityManager.getService returns whatever
 * mediaProvider placed in the static field.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrashHelperTest.ShadowProviderHandout.class)
public class TrashHelperTest {
    /** The activity manager, whose hand-out of the media provider the test stands in for. */
    @Implements(ActivityManager.class)
    public static class ShadowProviderHandout extends ShadowActivityManager {
        /**
         * Static and shared across tests; each test sets it through mediaProvider before running
         * main.
         */
        static IActivityManager service;

        @Implementation
        protected static IActivityManager getService() {
            return service;
        }
    }

    /**
     * Thrown from checkExit; as a SecurityException it propagates out of System.exit instead of
     * ending the JVM, carrying the status to run.
     */
    static final class Exit extends SecurityException {
        final int status;

        Exit(int status) {
            this.status = status;
        }
    }

    /**
     * Log of borrow, update and release calls in the order the helper made them.
     */
    final List<String> calls = new ArrayList<>();

    /** Stands in for the media provider: images 42 and videos 7 exist, image 5 fails. */
    void mediaProvider(boolean available) {
        // Answers only update, returning 1 for image 42 and video 7, 0 for any other item, and
        // throwing for image 5; each call logs the caller's package, the URI and the is_trashed
        // value.
        IContentProvider provider = LinkTestBase.binderStandIn(IContentProvider.class, (name, args) -> {
            if (!name.equals("update")) {
                return null;
            }
            Uri uri = (Uri) args[1];
            calls.add("update " + ((AttributionSource) args[0]).getPackageName() + " " + uri + " " + ((ContentValues) args[2]).get("is_trashed"));
            if (uri.getPath().equals("/external/images/media/5")) {
                throw new IllegalStateException("provider died");
            }
            return uri.getPath().equals("/external/images/media/42") || uri.getPath().equals("/external/video/media/7") ? 1 : 0;
        });
        // Holds the token passed when borrowing, so the release can be checked against it.
        Object[] token = new Object[1];
        ShadowProviderHandout.service = LinkTestBase.binderStandIn(IActivityManager.class, (name, args) -> {
            if (name.equals("getContentProviderExternal")) {
                // Logs arguments 0, 1 and 3 of the borrow; argument 2 is the token.
                calls.add("borrow " + args[0] + " " + args[1] + " " + args[3]);
                token[0] = args[2];
                ContentProviderHolder holder = new ContentProviderHolder(new ProviderInfo());
                holder.provider = provider;
                // With available false the borrow yields null, which the helper reports as "no
                // media provider".
                return available ? holder : null;
            } else if (name.equals("removeContentProviderExternalAsUser")) {
                // The release must hand back the very token the borrow received.
                assertSame(token[0], args[1]);
                calls.add("release " + args[0] + " " + args[2]);
            }
            return null;
        });
    }

    /** Runs main as app_process does and gives its exit status and the line it printed. */
    static String run(String... args) {
        // Stdout is swapped for a buffer and restored in finally, even when main throws.
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        // Every permission check passes, so only exits are intercepted.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new Exit(status);
            }
        });
        // Stays -1 if main returns without calling System.exit.
        int status = -1;
        try {
            TrashHelper.main(args);
        } catch (Exit exit) {
            status = exit.status;
        } catch (Exception e) {
            // Any other exception from main fails the test.
            throw new AssertionError(e);
        } finally {
            System.setSecurityManager(null);
            System.setOut(stdout);
        }
        // Status and trimmed output joined by one space, as in "2 {...}".
        return status + " " + printed.toString(StandardCharsets.UTF_8).trim();
    }

    @Test
    public void trashAndRestoreUpdateEachItem() {
        mediaProvider(true);
        // i and v pick images or videos, followed by a number; x9, i, v12a and i+ do not parse,
        // get no update and appear in neither list, while i77 updates 0 rows and so fails.
        assertEquals("0 {\"t\":\"done\",\"ok\":[42,7],\"failed\":[77]}", run("trash", "i42", "v7", "i77", "x9", "i", "v12a", "i+"));
        // One borrow before all updates and one release after them; trash sets is_trashed to 1,
        // and the calls go out as the shell package.
        assertEquals(List.of("borrow media 0 *cmd*",
                "update com.android.shell content://media/external/images/media/42 1",
                "update com.android.shell content://media/external/video/media/7 1",
                "update com.android.shell content://media/external/images/media/77 1",
                "release media 0"), calls);
        calls.clear();
        // A throwing update fails only that item and adds the exception text as why, while the
        // exit status stays 0.
        assertEquals("0 {\"t\":\"done\",\"ok\":[7],\"failed\":[5],\"why\":\"java.lang.IllegalStateException: provider died\"}",
                run("restore", "v7", "i5"));
        // Index 1, because the borrow is logged first; restore sets is_trashed to 0.
        assertEquals("update com.android.shell content://media/external/video/media/7 0", calls.get(1));
    }

    @Test
    public void withoutTheProviderEveryItemFails() {
        mediaProvider(false);
        // When no provider is handed out, every parsed item fails, -3 included.
        assertEquals("0 {\"t\":\"done\",\"ok\":[],\"failed\":[42,-3],\"why\":\"java.lang.IllegalStateException: no media provider\"}",
                run("trash", "i42", "i-3"));
    }

    @Test
    public void anotherCommandPrintsUsage() {
        mediaProvider(true);
        // No arguments and an unknown command both exit with 2 and print usage.
        for (String[] args : new String[][]{{}, {"delete", "i42"}}) {
            assertEquals("2 {\"t\":\"done\",\"ok\":[],\"failed\":[],\"why\":\"usage\"}", run(args));
        }
        // Usage is decided before any provider is borrowed.
        assertEquals(List.of(), calls);
    }
}
