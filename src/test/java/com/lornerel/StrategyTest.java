package com.lornerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;
import app.offers.HelpTexts;
import app.offers.MarketProfile;
import app.offers.OfferDraft;
import app.offers.OfferParser;
import app.offers.ProfileStore;
import java.math.BigDecimal;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Strategy rules, Off/Warn/Reject, Manage strategies and Home's picker, driven through the screens. */
@RunWith(RobolectricTestRunner.class)
public class StrategyTest {
  static int accounts;
  MainActivity main;

  @Before
  public void signIn() throws Exception {
    // Drops the session that the previous test cached, so MainActivity loads the account signed in
    // on the next line.
    TestHost.signOutStatics();
    TestHost.signIn(RuntimeEnvironment.getApplication(), "strategy" + accounts++ + "@example.com");
    main = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  @After
  public void stopMonitoring() {
    // The monitoring flag is static; clearing it here stops monitoringLocksEdits from locking
    // edits in the tests that run after it.
    CaptureService.running = false;
  }

  @Test
  public void editRuleSavesOnClose() {
    click(R.id.tab_strategy);
    EditText input = openRule(R.id.accept_score);
    assertEquals("1.00", input.getText().toString());
    input.setText("1.2");
    dismiss();
    assertTrue(texts().contains("1.2"));
    click(R.id.tab_home);
    click(R.id.tab_strategy);
    assertTrue(texts().contains("1.2"));
    // Checks the parsed value and also the raw rules JSON, whose revision field must read 2 after
    // this one edit.
    assertEquals(new BigDecimal("1.2"), active().passengerRules.acceptScore);
    assertTrue(active().passengerRules.rulesJson.contains("\"revision\":2"));
    byDesc("About Minimum fare ($)").performClick();
    assertEquals(HelpTexts.getMetricHelp("minimumFare"), shadowOf(dialog()).getMessage().toString());
  }

  @Test
  public void invalidRuleKeepsOldValueAndShowsError() {
    click(R.id.tab_strategy);
    // Each call enters one bad value and expects the old value back in the input, the error on the
    // input, and the same error after "Value not saved. " in the rule_error line; the rider rating
    // is tried on both sides of its 1 to 5 range.
    assertRejected(R.id.accept_score, "0.5", "1.00", "Accept must be at least borderline.");
    assertRejected(R.id.minimum_fare, "-3", "0", "Minimum fare must be 0 or more.");
    assertRejected(R.id.minimum_rating_value, "6", "4.7", "Rider rating must be between 1 and 5.");
    assertRejected(R.id.minimum_rating_value, "0.5", "4.7", "Rider rating must be between 1 and 5.");
    // Done with a bad value keeps the editor open for a correction.
    EditText input = openRule(R.id.borderline_score);
    input.setText("2");
    input.onEditorAction(6);
    assertTrue(dialog().isShowing());
    // The value was refused, so the stored borderline score keeps its 0.95.
    assertEquals(new BigDecimal("0.95"), active().passengerRules.borderlineScore);
  }

  @Test
  public void modeIsStoredShownAndScored() {
    click(R.id.tab_strategy);
    byDesc("rating mode Reject").performClick();
    click(R.id.tab_home);
    click(R.id.tab_strategy);
    assertTrue(byDesc("rating mode Reject").isSelected());
    assertFalse(byDesc("rating mode Off").isSelected());
    // A rider rating of 4.5 is below the default minimum of 4.7, so with the rating mode on Reject
    // the offer is rejected and carries that single warning.
    OfferDraft offer = new OfferDraft();
    OfferParser.scoreOffer(offer, new BigDecimal("30"), BigDecimal.TEN, BigDecimal.TEN,
        new BigDecimal("4.5"), active().passengerRules);
    assertEquals("REJECT", offer.recommendation);
    assertEquals(List.of("Below rider rating minimum"), offer.warnings);
  }

  @Test
  public void createUsesDefaultsAndSelects() {
    editAccept("1.3");
    openManage();
    // nameDialog presses the positive button itself; a name of one space is refused and the dialog
    // stays open, so the same input can take the valid name.
    EditText name = nameDialog(main.findViewById(R.id.create_strategy), " ");
    assertEquals("Enter a name of 1 to 40 characters.", name.getError());
    name.setText("City A");
    positive();
    assertEquals("City A", active().profileName);
    // The new strategy starts from defaults (accept 1.00), not from the 1.3 that was entered on
    // the default strategy.
    assertEquals(new BigDecimal("1.00"), active().passengerRules.acceptScore);
    // The check mark is the text that follows the strategy's name in screen order.
    assertEquals("✓", texts().get(texts().indexOf("City A") + 1));
  }

  @Test
  public void duplicateCopiesRulesAndSelects() {
    editAccept("1.3");
    openManage();
    menu("Default strategy", "Duplicate");
    positive();
    // The copy keeps the 1.3 accept score and takes the source name with " copy" added, leaving
    // two strategies.
    assertEquals("Default strategy copy", active().profileName);
    assertEquals(new BigDecimal("1.3"), active().passengerRules.acceptScore);
    assertEquals(2, ProfileStore.listProfiles(main).size());
  }

  @Test
  public void renameRefusesTakenName() {
    ProfileStore.createProfile(main, "City A", null);
    openManage();
    menu("City A", "Rename");
    // Passing null opens nothing, since the Rename item has already shown the dialog; "default
    // STRATEGY" is refused, so the clash check ignores letter case.
    EditText name = nameDialog(null, "default STRATEGY");
    assertEquals("A strategy with this name already exists.", name.getError());
    name.setText("City B");
    positive();
    assertTrue(texts().contains("City B"));
    click(R.id.tab_home);
    assertTrue(texts().contains("Strategy · City B"));
  }

  @Test
  public void deleteMovesActiveButKeepsTheLast() {
    ProfileStore.createProfile(main, "City A", null);
    openManage();
    menu("City A", "Delete");
    assertEquals("Delete City A? Existing history is retained. Active strategy will switch to Default strategy.",
        shadowOf(dialog()).getMessage().toString());
    positive();
    assertEquals("Default strategy", active().profileName);
    // Only one strategy is left at this point, so deleting it is refused with a toast and the
    // count stays at 1.
    menu("Default strategy", "Delete");
    assertEquals("Keep at least one strategy.", ShadowToast.getTextOfLatestToast());
    assertEquals(1, ProfileStore.listProfiles(main).size());
  }

  @Test
  public void selectFromHomePickerAndManageList() {
    ProfileStore.createProfile(main, "City A", null);
    main.showHomeScreen();
    click(R.id.home_strategy);
    // Item 0 of the picker is Default strategy, as the Home text checked below shows.
    shadowOf(dialog()).clickOnItem(0);
    positive();
    assertTrue(texts().contains("Strategy · Default strategy"));
    openManage();
    byDesc("Use strategy City A").performClick();
    assertEquals("City A", active().profileName);
    // Choosing from the Manage list switches the strategy but keeps the app on the Strategy
    // screen.
    assertEquals("Strategy", main.currentScreen);
  }

  @Test
  public void monitoringLocksEdits() {
    click(R.id.tab_strategy);
    CaptureService.running = true;
    // Clears the dialog history, so a dialog from the tab change can't be mistaken for one that
    // the tap opened.
    ShadowDialog.reset();
    click(R.id.accept_score);
    assertNull(ShadowDialog.getLatestDialog());
    byDesc("hourly mode Reject").performClick();
    assertEquals("Stop monitoring before editing your strategy.", ShadowToast.getTextOfLatestToast());
    // The hourly mode keeps its stored value of 2 even though Reject was tapped.
    assertEquals(2, active().passengerRules.hourlyMode);
  }

  private void assertRejected(int row, String value, String old, String error) {
    EditText input = openRule(row);
    input.setText(value);
    dismiss();
    assertEquals(old, input.getText().toString());
    assertEquals(error, input.getError());
    assertEquals("Value not saved. " + error, ((TextView) main.findViewById(R.id.rule_error)).getText());
    assertTrue(texts().contains(old));
  }

  private void editAccept(String value) {
    click(R.id.tab_strategy);
    openRule(R.id.accept_score).setText(value);
    dismiss();
  }

  private EditText openRule(int row) {
    click(row);
    return dialog().findViewById(2131230915);
  }

  private void openManage() {
    click(R.id.tab_strategy);
    click(R.id.manage_strategies);
  }

  /**
   * Returns the input after the positive press, so the caller can read its error or type a new
   * name and press again.
   */
  private EditText nameDialog(View open, String name) {
    if (open != null) open.performClick();
    EditText input = dialog().findViewById(R.id.text_input_field);
    input.setText(name);
    positive();
    return input;
  }

  private void menu(String strategy, String item) {
    byDesc("Strategy actions for " + strategy).performClick();
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    // Fires the listener for every item whose title matches; if none matches, the call does
    // nothing.
    for (int i = 0; i < popup.getMenu().size(); i++) {
      if (popup.getMenu().getItem(i).getTitle().toString().equals(item)) {
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
      }
    }
  }

  private void click(int id) {
    main.findViewById(id).performClick();
    ShadowLooper.idleMainLooper();
  }

  private AlertDialog dialog() {
    ShadowLooper.idleMainLooper();
    return (AlertDialog) ShadowDialog.getLatestDialog();
  }

  private void dismiss() {
    dialog().dismiss();
    ShadowLooper.idleMainLooper();
  }

  private void positive() {
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
  }

  private MarketProfile active() {
    return ProfileStore.getActiveProfile(main);
  }

  private List<String> texts() {
    return TestHost.texts(main.getWindow().getDecorView());
  }

  private View byDesc(String description) {
    return find(main.getWindow().getDecorView(), description);
  }

  private static View find(View view, String description) {
    // String.valueOf turns a missing description into "null", so a view without one only matches a
    // search for that word.
    if (description.contentEquals(String.valueOf(view.getContentDescription()))) return view;
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = find(((ViewGroup) view).getChildAt(i), description);
        if (found != null) return found;
      }
    }
    // Null when nothing matches; callers call performClick on the result, so a wrong description
    // fails with a NullPointerException.
    return null;
  }
}
