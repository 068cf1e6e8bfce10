/*
 * Drives MainActivity's screens by tapping views and pressing back, and checks currentScreen after
 * each step. Covers how each screen's parent is kept (also across recreation), the FAQ toggles,
 * display switches stored in settings, hand-offs to other apps or to dialogs when no app is
 * present, and the once-a-second refresh that runs only while the activity is in front. Each test
 * signs in a new account and sets CaptureService.running to false first, so the home status starts
 * as not monitoring.
 */
package com.lornerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import app.offers.DetectionStats;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import ui.ScoreSetting;

/** Home, Info, Account and the settings screens, driven by taps on their views. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
  private ActivityController<MainActivity> controller;
  private MainActivity main;

  @Before
  public void signIn() throws Exception {
    TestHost.signOutStatics();
    CaptureService.running = false;
    TestHost.signIn(RuntimeEnvironment.getApplication(), "screens" + System.nanoTime() + "@example.com");
    // The controller is kept so tests can recreate and pause the activity.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    main = controller.get();
  }

  private void tap(int id, String screen) {
    main.findViewById(id).performClick();
    // The main looper is drained after each tap, so posted screen changes land before
    // currentScreen is checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(screen, main.currentScreen);
  }

  private void back(String screen) {
    main.onBackPressed();
    assertEquals(screen, main.currentScreen);
  }

  @Test
  public void everyTabAndRowOpensAndBackReturnsToItsParent() {
    tap(R.id.tab_history, "History"); back("GigWisely");
    tap(R.id.tab_strategy, "Strategy"); back("GigWisely");
    tap(R.id.tab_info, "Info");
    // Both arrays are parallel: each row id opens the screen title at the same index.
    int[] infoRows = {R.id.how_it_works, R.id.faqs, R.id.privacy, R.id.about};
    String[] infoScreens = {"How it works", "FAQs", "Privacy", "About"};
    for (int i = 0; i < infoRows.length; i++) {
      tap(infoRows[i], infoScreens[i]);
      // The on-screen back button returns to Info, just as the system back key does.
      tap(R.id.screen_back, "Info");
    }
    tap(R.id.about, "About");
    assertTrue(TestHost.texts(main.contentLayout).contains("Version 0.12.8"));
    // Back from About goes to Info, and back from Info goes to the home screen.
    back("Info"); back("GigWisely");
    tap(R.id.screen_account, "Account");
    int[] accountRows = {R.id.display_settings, R.id.permissions_monitoring, R.id.account_sync,
        R.id.diagnostics, R.id.account_data, R.id.account_view_subscription};
    String[] accountScreens = {"Display", "Permissions & monitoring", "Account & sync",
        "Diagnostics", "Data", "Subscription"};
    for (int i = 0; i < accountRows.length; i++) {
      tap(accountRows[i], accountScreens[i]);
      tap(R.id.screen_back, "Account");
    }
    // Help opens Info, whose parent is then home, not Account.
    tap(R.id.help_information, "Info");
    back("GigWisely");
    main.onBackPressed();
    // Back from the home screen finishes the activity.
    assertTrue(main.isFinishing());
  }

  @Test
  public void accountAndMissionReturnToTheScreenThatOpenedThem() {
    tap(R.id.home_mission, "Our mission"); back("GigWisely");
    tap(R.id.tab_info, "Info"); tap(R.id.about, "About");
    tap(R.id.about_mission, "Our mission");
    // The back button's description names the screen it returns to.
    assertEquals("Back to About", main.findViewById(R.id.screen_back).getContentDescription());
    back("About");
    tap(R.id.screen_account, "Account");
    // A screen reached through Account does not become Account's parent.
    tap(R.id.diagnostics, "Diagnostics"); back("Account");
    // The parent survives the activity being recreated.
    controller.recreate();
    main = controller.get();
    assertEquals("Account", main.currentScreen);
    // After recreation, back from Account still returns to About, the screen that opened it.
    back("About");
  }

  @Test
  public void faqAnswersExpandAndCollapse() {
    tap(R.id.tab_info, "Info"); tap(R.id.faqs, "FAQs");
    int rows = 0;
    for (int i = 0; i < main.contentLayout.getChildCount(); i++) {
      View child = main.contentLayout.getChildAt(i);
      // A clickable LinearLayout is a question row, and the view right after it is its answer.
      if (!(child instanceof LinearLayout) || !child.hasOnClickListeners()) continue;
      rows++;
      // The row's second child shows + when the answer is closed and − when it is open.
      TextView toggle = (TextView) ((LinearLayout) child).getChildAt(1);
      View answer = main.contentLayout.getChildAt(i + 1);
      assertEquals(View.GONE, answer.getVisibility());
      child.performClick();
      assertEquals(View.VISIBLE, answer.getVisibility());
      assertEquals("−", toggle.getText().toString());
      child.performClick();
      assertEquals(View.GONE, answer.getVisibility());
      assertEquals("+", toggle.getText().toString());
    }
    // Six rows must be found, so the check fails if the layout changes and the rows are missed.
    assertEquals(6, rows);
  }

  @Test
  public void displayTogglesAreStoredAndReadBack() {
    assertTrue(ScoreSetting.isShown(main));
    tap(R.id.screen_account, "Account"); tap(R.id.display_settings, "Display");
    Switch score = main.findViewById(R.id.floating_recommendation_toggle);
    // The debug switch sits three children after the floating-score switch in the screen layout.
    Switch debug = (Switch) main.contentLayout.getChildAt(main.contentLayout.indexOfChild(score) + 3);
    assertTrue(score.isChecked());
    assertFalse(debug.isChecked());
    score.performClick();
    debug.performClick();
    // The score switch writes through ScoreSetting straight away, with no save step.
    assertFalse(ScoreSetting.isShown(main));
    back("Account"); tap(R.id.display_settings, "Display");
    score = main.findViewById(R.id.floating_recommendation_toggle);
    // The screen is rebuilt, so the switches are looked up again and must show the stored values.
    debug = (Switch) main.contentLayout.getChildAt(main.contentLayout.indexOfChild(score) + 3);
    assertFalse(score.isChecked());
    assertTrue(debug.isChecked());
  }

  @Test
  public void inviteSupportAndOverlayHandOverToOtherApps() {
    tap(R.id.screen_account, "Account");
    // Sharing keeps the Account screen and starts a chooser around the share intent.
    tap(R.id.invite_friend, "Account");
    Intent chooser = shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://downloads.example/"));
    tap(R.id.permissions_monitoring, "Permissions & monitoring");
    tap(R.id.allow_overlay, "Permissions & monitoring");
    Intent overlay = shadowOf(main).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
    // The overlay settings page is opened for this app's own package.
    assertEquals("package:com.lornerel", overlay.getDataString());
    // With no app to share or mail, the link and the address show in dialogs instead.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    back("Account");
    tap(R.id.invite_friend, "Account");
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    ClipboardManager clipboard = main.getSystemService(ClipboardManager.class);
    // The dialog's positive button copies the download link to the clipboard.
    assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().endsWith(".apk"));
    assertEquals("Download link copied", ShadowToast.getTextOfLatestToast());
    tap(R.id.help_information, "Info");
    tap(R.id.support, "Info");
    dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    // The support dialog shows the support address, since no mail app is present.
    assertTrue(TestHost.texts(dialog.getWindow().getDecorView()).contains("support@mail.example"));
  }

  @Test
  public void refreshUpdatesTheShownScreenEachSecondWhileInFront() {
    TextView status = main.findViewById(R.id.monitor_status);
    CaptureService.running = true;
    // The 1.1-second wait lets one refresh tick run while the service flag is on. The flag is
    // turned off right after, but the text keeps what that tick showed.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    CaptureService.running = false;
    assertEquals("●  Monitoring on", status.getText().toString());
    assertEquals(View.VISIBLE, main.findViewById(R.id.stop_monitoring).getVisibility());
    tap(R.id.screen_account, "Account"); tap(R.id.diagnostics, "Diagnostics");
    DetectionStats.shared.status = "Refreshed status";
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    // On Diagnostics the status line follows DetectionStats on the next tick.
    assertTrue(main.monitorStatusText.getText().toString().startsWith("Refreshed status"));
    controller.pause();
    DetectionStats.shared.status = "Stopped";
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    // After pause no refresh runs, so two seconds later the text still shows the old status.
    assertTrue(main.monitorStatusText.getText().toString().startsWith("Refreshed status"));
  }
}
