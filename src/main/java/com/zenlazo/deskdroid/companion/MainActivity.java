/*
 * Builds the companion's whole main screen in code, with no layout files: a link status card, a
 * feature list, one row per permission group, and a privacy card, all inside a scroll view. Each
 * PermissionGroup both describes its row and holds that row's status label, button and optional
 * hint, which onCreate creates and refreshStatus later reads. refreshStatus runs on every resume
 * and after every permission result. It recolours the link dot from CompanionServer and switches
 * each row between its "on" label and its action button. While the activity is resumed,
 * CompanionServer.clientsListener holds a DensityTask bound to it, and onPause clears that listener
 * again.
 */
package com.zenlazo.deskdroid.companion;

import app.collections.AskedPermissions;
import app.collections.EmptyList;
import app.collections.ListBuildersKt;
import app.holders.LazyValue;
import app.link.AppUtilKt;
import app.link.ClickHandler;
import app.link.CompanionServer;
import app.link.DensityTask;
import app.link.InsetsPaddingListener;
import app.link.MediaHelper;
import app.link.PermissionGroup;
import app.link.SystemBarsHelper;
import app.link.TaskRunner;

import android.app.Activity;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsetsController;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class MainActivity extends Activity {
   /**
    * Rows appear in this list's order. A group with an empty permission list is treated as
    * notification access, not as runtime permissions, by shouldOpenSettings, refreshStatus and the
    * hint built in onCreate.
    */
   public final List permissionItems;
   /**
    * These three views are only assigned in onCreate, and refreshStatus uses them without null
    * checks, so refreshStatus must not run before onCreate has finished.
    */
   public View linkDot;
   public TextView linkTitle;
   public TextView linkText;
   /**
    * The DensityTask is wrapped in a LazyValue, so it is only evaluated the first time dp is
    * called, not when the activity is constructed; dp reads the value as a Number.
    */
   public final LazyValue density;
   public static final int defaultFlags = 0;

   public MainActivity() {
      // The notifications group gets EmptyList, and that empty list is what marks it as the
      // notification-access row everywhere else.
      this.permissionItems = ListBuildersKt.listOf(
         new PermissionGroup[]{
            new PermissionGroup(R.string.perm_notifications, R.string.perm_notifications_why, EmptyList.INSTANCE),
            new PermissionGroup(R.string.perm_calls, R.string.perm_calls_why, AppUtilKt.singletonListOf("android.permission.ANSWER_PHONE_CALLS")),
            new PermissionGroup(R.string.perm_texts, R.string.perm_texts_why, ListBuildersKt.listOf(new String[]{"android.permission.SEND_SMS", "android.permission.READ_SMS"})),
            new PermissionGroup(R.string.perm_contacts, R.string.perm_contacts_why, AppUtilKt.singletonListOf("android.permission.READ_CONTACTS")),
            new PermissionGroup(R.string.perm_photos, R.string.perm_photos_why, MediaHelper.permissions)
         }
      );
      DensityTask densityTask = new DensityTask(this, 0);
      this.density = new LazyValue(densityTask);
   }

   /**
    * Returns full-width, wrap-height params with only a top margin. For example, rowParams(this,
    * 24) gives a top margin of dp(24) and a bottom margin of dp(0), which is 0.
    */
   public static LinearLayout.LayoutParams rowParams(MainActivity activity, int topDp) {
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      params.setMargins(0, activity.dp(topDp), 0, activity.dp(0));
      return params;
   }

   /**
    * Every section card is built here: a vertical container with 16dp padding and a rounded 16dp
    * background with a 1dp stroke.
    */
   public final LinearLayout createCard() {
      LinearLayout card = new LinearLayout(this);
      card.setOrientation(LinearLayout.VERTICAL);
      card.setPadding(this.dp(16), this.dp(16), this.dp(16), this.dp(16));
      GradientDrawable background = new GradientDrawable();
      background.setCornerRadius(this.dp(16));
      background.setColor(-15066590);
      background.setStroke(this.dp(1), -14013899);
      card.setBackground(background);
      return card;
   }

   /**
    * Multiplies by the lazily computed density and truncates toward zero. With a density of 2.75,
    * dp(10) is 27.5 cut to 27, and dp(0) is always 0.
    */
   public final int dp(int value) {
      return (int)(((Number)this.density.getValue()).floatValue() * value);
   }

   public final TextView createBody(String text) {
      return this.createText(text, 14.0F, -6645078, false);
   }

   /**
    * Returns true only when a permission in the group has been asked before, is still denied and
    * has no rationale to show, which means the system will not prompt again. Asked permissions are
    * read from the "asked" string set in the "main" preferences, and AskedPermissions.NONE is used
    * when nothing is stored. A group with no permissions always returns false.
    */
   public final boolean shouldOpenSettings(PermissionGroup item) {
      List permissions = item.permissions;
      if (!permissions.isEmpty()) {
         SharedPreferences prefs = this.getSharedPreferences("main", MODE_PRIVATE);
         Set asked = AskedPermissions.NONE;
         Set<String> stored = prefs.getStringSet("asked", asked);
         if (stored != null) {
            asked = stored;
         }

         for (Object element : permissions) {
            String permission = (String)element;
            // Asked before, still denied and no rationale: the system will not prompt again
            if (asked.contains(permission)
                  && this.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
                  && !this.shouldShowRequestPermissionRationale(permission)) {
               return true;
            }
         }
      }

      return false;
   }

   public final void refreshStatus() {
      boolean hasActiveClients = CompanionServer.hasActiveClients();
      Drawable background = this.linkDot.getBackground();
      // The first call finds no GradientDrawable on the dot, so it installs a new one; later calls
      // reuse and recolour it.
      GradientDrawable dotBg = background instanceof GradientDrawable ? (GradientDrawable)background : null;
      if (dotBg == null) {
         dotBg = new GradientDrawable();
         this.linkDot.setBackground(dotBg);
      }

      dotBg.setShape(GradientDrawable.OVAL);
      dotBg.setColor(hasActiveClients ? -13315175 : -6645078);
      this.linkTitle.setText(hasActiveClients ? R.string.link_on : R.string.link_off);
      this.linkText.setText(hasActiveClients ? R.string.link_on_text : R.string.link_off_text);

      for (Object element : this.permissionItems) {
         PermissionGroup item = (PermissionGroup)element;
         boolean granted;
         if (item.permissions.isEmpty()) {
            // Without runtime permissions the group stands for notification access
            granted = false;
            ComponentName listenerName = new ComponentName(this, Listener.class);
            // The secure setting is a colon-separated list of flattened component names. Each
            // entry is parsed and compared with this app's Listener component, so another
            // component of the same package does not count. Empty pieces from the split do not
            // parse to a component and never match.
            String enabled = Settings.Secure.getString(this.getContentResolver(), "enabled_notification_listeners");
            if (enabled != null) {
               for (String entry : enabled.split(":", -1)) {
                  if (listenerName.equals(ComponentName.unflattenFromString(entry))) {
                     granted = true;
                     break;
                  }
               }
            }
         } else {
            // A runtime group counts as granted only if every one of its permissions is granted;
            // the first permission not granted marks the whole group as off.
            granted = true;
            for (Object permission : item.permissions) {
               if (this.checkSelfPermission((String)permission) != PackageManager.PERMISSION_GRANTED) {
                  granted = false;
                  break;
               }
            }
         }

         // Exactly one of the status label and the button is visible. The button text is
         // recomputed on every refresh because a permission can become permanently denied between
         // refreshes. The hint, where one exists, is shown only while the group is not granted.
         item.status.setVisibility(granted ? View.VISIBLE : View.GONE);
         item.status.setText(R.string.perm_on);
         item.button.setVisibility(granted ? View.GONE : View.VISIBLE);
         item.button.setText(this.shouldOpenSettings(item) ? R.string.perm_open_settings : R.string.perm_turn_on);
         View hintView = item.hintView;
         if (hintView != null) {
            hintView.setVisibility(granted ? View.GONE : View.VISIBLE);
         }
      }
   }

   /**
    * A header is uppercased only if every character is below U+0250; any character at or above it
    * keeps the text as written. For example, "Features" becomes "FEATURES" at 12sp with 0.08
    * letter spacing, while a title in Cyrillic stays unchanged at 14sp. Locale.ROOT keeps the
    * uppercasing independent of the device locale.
    */
   public final TextView createHeader(int textRes) {
      String text = this.getString(textRes);
      // Only text made of Latin-range characters is shown in capitals
      boolean upper = true;
      for (int i = 0; i < text.length(); i++) {
         if (text.charAt(i) >= '\u0250') {
            upper = false;
            break;
         }
      }

      if (upper) {
         text = text.toUpperCase(Locale.ROOT);
      }

      TextView header = this.createText(text, upper ? 12.0F : 14.0F, -6645078, true);
      if (upper) {
         header.setLetterSpacing(0.08F);
      }

      header.setPadding(this.dp(4), 0, 0, this.dp(8));
      return header;
   }

   /**
    * setTextSize(float) takes scaled pixels, and the 1.15 multiplier loosens the line spacing.
    * Bold is applied to the view's existing typeface rather than to a new one.
    */
   public final TextView createText(String text, float sizeSp, int color, boolean bold) {
      TextView view = new TextView(this);
      view.setText(text);
      view.setTextSize(sizeSp);
      view.setTextColor(color);
      view.setLineSpacing(0.0F, 1.15F);
      if (bold) {
         view.setTypeface(view.getTypeface(), Typeface.BOLD);
      }

      return view;
   }

   @Override
   public final void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.getWindow().setBackgroundDrawable(new ColorDrawable(-15856109));
      // Below API 35 the window's bar colours are set directly. From API 35 the app is drawn edge
      // to edge, and the scroll view gets an insets listener further down instead.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
         this.getWindow().setStatusBarColor(-15856109);
         this.getWindow().setNavigationBarColor(-15856109);
      }

      LinearLayout root = new LinearLayout(this);
      root.setOrientation(LinearLayout.VERTICAL);
      root.setPadding(this.dp(20), this.dp(28), this.dp(20), this.dp(24));
      LinearLayout titleRow = new LinearLayout(this);
      titleRow.setOrientation(LinearLayout.HORIZONTAL);
      titleRow.setGravity(Gravity.CENTER_VERTICAL);
      ImageView icon = new ImageView(this);
      icon.setImageDrawable(this.getPackageManager().getApplicationIcon(this.getApplicationInfo()));
      titleRow.addView(icon, new LinearLayout.LayoutParams(this.dp(52), this.dp(52)));
      LinearLayout titleColumnWrapper = new LinearLayout(this);
      titleColumnWrapper.setOrientation(LinearLayout.VERTICAL);
      titleColumnWrapper.setPadding(this.dp(14), 0, 0, 0);
      titleColumnWrapper.addView(this.createText(this.getString(R.string.app_name), 22.0F, -1250063, true));
      titleColumnWrapper.addView(this.createBody(this.getString(R.string.tagline)));
      // A zero width with weight 1 makes the title column fill whatever width the 52dp icon
      // leaves.
      titleRow.addView(titleColumnWrapper, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
      root.addView(titleRow);

      LinearLayout linkCard = this.createCard();
      LinearLayout linkHeaderRow = new LinearLayout(this);
      linkHeaderRow.setOrientation(LinearLayout.HORIZONTAL);
      linkHeaderRow.setGravity(Gravity.CENTER_VERTICAL);
      this.linkDot = new View(this);
      LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(this.dp(10), this.dp(10));
      dotParams.setMarginEnd(this.dp(10));
      linkHeaderRow.addView(this.linkDot, dotParams);
      // The link title and text start empty and are only filled by refreshStatus, which onResume
      // calls.
      this.linkTitle = this.createText("", 16.0F, -1250063, true);
      linkHeaderRow.addView(this.linkTitle);
      linkCard.addView(linkHeaderRow);
      this.linkText = this.createBody("");
      linkCard.addView(this.linkText, rowParams(this, 6));
      root.addView(linkCard, rowParams(this, 20));

      root.addView(this.createHeader(R.string.features_title), rowParams(this, 24));
      LinearLayout featureCard = this.createCard();
      Iterator features = ListBuildersKt.listOf(new Integer[]{R.string.feature_notifications, R.string.feature_calls,
            R.string.feature_texts, R.string.feature_photos, R.string.feature_share, R.string.feature_more}).iterator();
      int index = 0;
      while (features.hasNext()) {
         int item = ((Number)features.next()).intValue();
         LinearLayout row = new LinearLayout(this);
         row.setOrientation(LinearLayout.HORIZONTAL);
         TextView dot = this.createText("•", 15.0F, -429290, true);
         row.addView(dot, new LinearLayout.LayoutParams(this.dp(16), LinearLayout.LayoutParams.WRAP_CONTENT));
         TextView label = this.createText(this.getString(item), 15.0F, -1250063, false);
         row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
         // The first row has no top margin, so only the card padding sits above it; each later row
         // is 10dp below the one before.
         featureCard.addView(row, rowParams(this, index == 0 ? 0 : 10));
         index++;
      }

      root.addView(featureCard);
      root.addView(this.createHeader(R.string.perms_title), rowParams(this, 24));
      TextView intro = this.createBody(this.getString(R.string.perms_intro));
      LinearLayout.LayoutParams introParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      introParams.setMargins(0, this.dp(0), 0, this.dp(10));
      root.addView(intro, introParams);

      LinearLayout permissionCard = this.createCard();
      int permissionIndex = 0;
      for (Object element : this.permissionItems) {
         PermissionGroup item = (PermissionGroup)element;
         // Dividers go only between rows, never above the first one.
         if (permissionIndex > 0) {
            View divider = new View(this);
            divider.setBackgroundColor(-14013899);
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, this.dp(1));
            dividerParams.setMargins(0, this.dp(12), 0, this.dp(12));
            permissionCard.addView(divider, dividerParams);
         }

         LinearLayout permissionRow = new LinearLayout(this);
         permissionRow.setOrientation(LinearLayout.HORIZONTAL);
         permissionRow.setGravity(Gravity.CENTER_VERTICAL);
         LinearLayout textColumn = new LinearLayout(this);
         textColumn.setOrientation(LinearLayout.VERTICAL);
         textColumn.addView(this.createText(this.getString(item.titleRes), 16.0F, -1250063, true));
         textColumn.addView(this.createBody(this.getString(item.messageRes)), rowParams(this, 2));
         LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
         columnParams.setMarginEnd(this.dp(12));
         permissionRow.addView(textColumn, columnParams);
         // The status label and the pill are stored back into the group so refreshStatus can
         // switch them. Both start with empty text that refreshStatus fills in.
         item.status = this.createText("", 14.0F, -13315175, true);
         permissionRow.addView(item.status);
         // The pill's click action is this TaskRunner, bound to the activity and to this row's
         // group, and wrapped in a ClickHandler of kind 1.
         TaskRunner onClick = new TaskRunner(this, item, 0);
         TextView pill = new TextView(this);
         pill.setText("");
         pill.setTextSize(14.0F);
         pill.setTextColor(Color.BLACK);
         pill.setTypeface(pill.getTypeface(), Typeface.BOLD);
         pill.setGravity(Gravity.CENTER);
         pill.setPadding(this.dp(14), this.dp(8), this.dp(14), this.dp(8));
         pill.setMinHeight(this.dp(40));
         GradientDrawable bg = new GradientDrawable();
         bg.setCornerRadius(this.dp(20));
         bg.setColor(-429290);
         // With a null mask, the ripple is bounded by the rounded pill background.
         pill.setBackground(new RippleDrawable(ColorStateList.valueOf(872415231), bg, null));
         pill.setClickable(true);
         pill.setFocusable(true);
         pill.setOnClickListener(new ClickHandler(1, onClick));
         item.button = pill;
         permissionRow.addView(pill);
         permissionCard.addView(permissionRow);
         // Restricted settings hint for the notification access group on Android 13+
         if (item.permissions.isEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            TextView hint = this.createBody(this.getString(R.string.perm_restricted_hint));
            hint.setTextSize(13.0F);
            // The hint's ClickHandler is of kind 0 and is given the activity itself rather than a
            // group.
            hint.setOnClickListener(new ClickHandler(0, this));
            item.hintView = hint;
            permissionCard.addView(hint, rowParams(this, 8));
         }

         permissionIndex++;
      }

      root.addView(permissionCard);
      root.addView(this.createHeader(R.string.privacy_title), rowParams(this, 24));
      LinearLayout privacyCard = this.createCard();
      Iterator privacyItems = ListBuildersKt.listOf(new Integer[]{R.string.privacy_internet, R.string.privacy_link,
            R.string.privacy_stored}).iterator();
      int privacyIndex = 0;
      while (privacyItems.hasNext()) {
         int textRes = ((Number)privacyItems.next()).intValue();
         privacyCard.addView(this.createBody(this.getString(textRes)), rowParams(this, privacyIndex == 0 ? 0 : 8));
         privacyIndex++;
      }

      root.addView(privacyCard);
      TextView version = this.createBody(this.getString(R.string.version, "0.17.0"));
      version.setGravity(Gravity.CENTER);
      version.setTextSize(12.0F);
      root.addView(version, rowParams(this, 24));
      ScrollView scrollView = new ScrollView(this);
      // fillViewport stretches the content to at least the viewport height when the content is
      // shorter than the screen.
      scrollView.setFillViewport(true);
      scrollView.addView(root);
      int sdk = Build.VERSION.SDK_INT;
      if (sdk >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
         scrollView.setOnApplyWindowInsetsListener(new InsetsPaddingListener());
      }

      this.setContentView(scrollView);
      if (sdk >= Build.VERSION_CODES.R) {
         WindowInsetsController insetsController = this.getWindow().getInsetsController();
         if (insetsController != null) {
            // The light-appearance flags are cleared on API 30 and above, where an insets
            // controller exists.
            SystemBarsHelper.clearLightSystemBars(insetsController);
         }
      }
   }

   @Override
   public final void onPause() {
      // The listener is cleared before super.onPause, and onResume sets it only after
      // super.onResume, so the server only reaches a resumed activity.
      CompanionServer.clientsListener = null;
      super.onPause();
   }

   @Override
   public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      // The request code and results are ignored; every group's status is simply read again.
      this.refreshStatus();
   }

   @Override
   public final void onResume() {
      super.onResume();
      CompanionServer.clientsListener = new DensityTask(this, 1);
      this.refreshStatus();
   }
}
