/*
 * Tests the main screen of MainActivity as a launcher starts it: the full text it shows, and how
 * each permission row reacts to what is granted. Rows are PermissionGroup objects taken by
 * position from the activity's permissionItems, in screen order: 0 notification access, 1 calls, 2
 * texts, 3 contacts. A click either asks for the missing runtime permissions, opens the
 * notification listener settings, or opens the app's details page once a group was denied for
 * good. The "asked" string set in the "main" shared preferences records which permissions were
 * requested, and that decides the denied-for-good case.
 */
package com.zenlazo.deskdroid.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import app.link.CompanionServer;
import app.link.PermissionGroup;
import app.start.Start;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clearIdleListener() {
        // CompanionServer.clientsListener is static, so it is cleared after each test so that a
        // value left by one launch does not carry into the next test.
        CompanionServer.clientsListener = null;
    }

    ActivityController<MainActivity> launch() {
        // setup() drives the activity through create, start and resume, so the permission rows are
        // already filled in when the test reads them.
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    PermissionGroup group(MainActivity activity, int index) {
        // The index is the row's position on screen, as listed in the class overview; the cast
        // assumes that position holds a PermissionGroup.
        return (PermissionGroup) activity.permissionItems.get(index);
    }

    @Test
    public void showsTheMainScreen() {
        MainActivity activity = launch().get();
        StringBuilder text = new StringBuilder();
        // The expected text is joined with newlines and ends with an empty string, so every
        // collected piece, including the version line, must be followed by a newline. The
        // restricted-settings hint appears only under the notification row.
        Start.collectText(activity.getWindow().getDecorView(), text);
        String turnOn = app.getString(R.string.perm_turn_on);
        String expected = String.join("\n", app.getString(R.string.app_name), app.getString(R.string.tagline),
                app.getString(R.string.link_off), app.getString(R.string.link_off_text), "FEATURES",
                "•", app.getString(R.string.feature_notifications), "•", app.getString(R.string.feature_calls),
                "•", app.getString(R.string.feature_texts), "•", app.getString(R.string.feature_photos),
                "•", app.getString(R.string.feature_share), "•", app.getString(R.string.feature_more),
                "PERMISSIONS", app.getString(R.string.perms_intro),
                app.getString(R.string.perm_notifications), app.getString(R.string.perm_notifications_why), turnOn,
                app.getString(R.string.perm_restricted_hint),
                app.getString(R.string.perm_calls), app.getString(R.string.perm_calls_why), turnOn,
                app.getString(R.string.perm_texts), app.getString(R.string.perm_texts_why), turnOn,
                app.getString(R.string.perm_contacts), app.getString(R.string.perm_contacts_why), turnOn,
                app.getString(R.string.perm_photos), app.getString(R.string.perm_photos_why), turnOn,
                "PRIVACY", app.getString(R.string.privacy_internet), app.getString(R.string.privacy_link),
                app.getString(R.string.privacy_stored), "Version 0.17.0", "");
        assertEquals(expected, text.toString());
    }

    @Test
    public void runtimeGroupAsksForWhatIsMissing() {
        // The texts group needs both SEND_SMS and READ_SMS, so granting only one leaves it off.
        shadowOf(app).grantPermissions("android.permission.SEND_SMS");
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        PermissionGroup texts = group(activity, 2);
        // one permission of two does not turn the group on
        assertEquals(View.VISIBLE, texts.button.getVisibility());
        texts.button.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The runtime request uses code 1 and lists only READ_SMS, the permission still missing,
        // not the one already granted.
        assertEquals(1, request.requestCode);
        assertEquals(Arrays.asList("android.permission.READ_SMS"), Arrays.asList(request.requestedPermissions));
        // Both permissions of the group are stored as asked, even the one that was never
        // requested.
        assertEquals(new HashSet<>(Arrays.asList("android.permission.SEND_SMS", "android.permission.READ_SMS")),
                app.getSharedPreferences("main", 0).getStringSet("asked", Set.of()));
        shadowOf(app).grantPermissions("android.permission.READ_SMS");
        // Replays the system's answer; 0 is PackageManager.PERMISSION_GRANTED, and the row must
        // switch to the on state without a resume.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{0});
        assertEquals(View.VISIBLE, texts.status.getVisibility());
        assertEquals(app.getString(R.string.perm_on), texts.status.getText().toString());
        assertEquals(View.GONE, texts.button.getVisibility());
        // the rows are read again on resume
        shadowOf(app).denyPermissions("android.permission.READ_SMS");
        controller.pause().resume();
        assertEquals(View.VISIBLE, texts.button.getVisibility());
    }

    @Test
    public void notificationAccessComesFromTheSecureSetting() {
        ComponentName other = new ComponentName(app, MainActivity.class);
        // The setting is a colon-separated list of components. Here it names only other
        // components, so the Listener has no notification access and the row shows its button.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners", other.flattenToString() + "::x/.Y");
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        PermissionGroup access = group(activity, 0);
        assertEquals(View.VISIBLE, access.button.getVisibility());
        access.button.performClick();
        // Notification access is not a runtime permission, so the click opens the listener
        // settings screen instead of asking.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                other.flattenToString() + ":" + new ComponentName(app, Listener.class).flattenToString());
        controller.pause().resume();
        assertEquals(View.GONE, access.button.getVisibility());
        assertEquals(View.GONE, access.hintView.getVisibility());
        assertEquals(View.VISIBLE, access.status.getVisibility());
    }

    @Test
    public void groupDeniedForGoodOpensTheAppDetails() {
        // Marks contacts and calls as already asked before the launch.
        app.getSharedPreferences("main", 0).edit().putStringSet("asked",
                Set.of("android.permission.READ_CONTACTS", "android.permission.ANSWER_PHONE_CALLS")).commit();
        // Calls still shows a rationale, so it counts as askable again and keeps "turn on".
        // Contacts was asked and shows no rationale, so it counts as denied for good.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale("android.permission.ANSWER_PHONE_CALLS", true);
        MainActivity activity = launch().get();
        PermissionGroup contacts = group(activity, 3);
        assertEquals(app.getString(R.string.perm_open_settings), contacts.button.getText().toString());
        assertEquals(app.getString(R.string.perm_turn_on), group(activity, 1).button.getText().toString());
        assertTrue(activity.shouldOpenSettings(contacts));
        // Notification access is not a runtime permission, so it never takes the app-details path.
        assertFalse(activity.shouldOpenSettings(group(activity, 0)));
        Intent details = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", app.getPackageName(), null));
        contacts.button.performClick();
        // Intents are compared through toUri(0) because Intent does not compare by value.
        assertEquals(details.toUri(0), shadowOf(activity).getNextStartedActivity().toUri(0));
        // Null here proves the click opened settings instead of making a runtime request.
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
        // the hint under notification access opens the same page
        group(activity, 0).hintView.performClick();
        assertEquals(details.toUri(0), shadowOf(activity).getNextStartedActivity().toUri(0));
    }
}
