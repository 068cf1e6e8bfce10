/*
 * Builds every screen of the app's single main activity in code and switches between them by
 * tearing down and rebuilding the whole view tree. Each show method calls showScreen first, which
 * saves pending rule edits, records back-navigation parents, clears all per-screen view references
 * and lays out a header, a scrolling content column and a bottom tab bar. Later helpers such as
 * addMenuRow, addBodyText and addRuleRow then append into contentLayout. Strategy rule edits flow
 * from an editor through applyRuleEdit into ProfileStore. Subscription, capture-permission and
 * CSV-export results arrive through AccessManager callbacks, permission results and activity
 * results.
 */
package com.lornerel;

import tasks.RefreshTask;

import app.offers.AccessManager;
import app.offers.AccountSession;
import app.offers.AppInitializer;
import app.offers.CheckoutTask;
import app.offers.DetectionStats;
import app.offers.IgnoreResultConsumer;
import app.offers.MainClickListener;
import app.offers.MainInsetsListener;
import app.offers.MarketProfile;
import app.offers.MenuClickListener;
import app.offers.OcrHelper;
import app.offers.OfferDatabase;
import app.offers.StrategyDeleteClickListener;
import app.offers.OfferDraft;
import app.offers.OfferListAdapter;
import app.offers.OtherStrategyPredicate;
import app.offers.OfferParser;
import app.offers.ProfileStore;
import app.offers.ResultCallback;
import app.offers.ScoringStrategy;
import app.offers.ScreenCapturePermissionConsumer;
import app.offers.SearchTextWatcher;
import app.offers.SettingToggleListener;
import app.offers.SpinnerSelectionListener;
import app.offers.StrategyClickListener;
import app.offers.SyncManager;
import app.offers.ToggleViewClickListener;
import app.offers.ActionClickListener;
import app.offers.DialogShowListener;
import app.offers.EditStrategyClickListener;
import app.offers.RuleModeSelectListener;
import app.offers.HelpTexts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import app.util.EnumValues;

import app.ride.RideCardBuilder;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import ui.LayoutFactory;
import ui.ScoreSetting;
import ui.ViewFactory;

import org.json.JSONObject;

public class MainActivity extends Activity {
  /**
   * Request codes that onActivityResult and onRequestPermissionsResult use to tell which pending
   * request a result belongs to.
   */
  public static final int REQUEST_MEDIA_PROJECTION = 10;
  public static final int REQUEST_EXPORT_CSV = 11;
  public static final int REQUEST_NOTIFICATIONS = 9;
  /**
   * Set to false each time a screen-capture result arrives and to true only when it carries
   * RESULT_OK with data.
   */
  public boolean captureGranted = false;
  /**
   * The column that all add helpers append to; each call to showScreen replaces it, and showOffers
   * replaces it again with a column that is not inside a ScrollView.
   */
  public LinearLayout contentLayout;
  public TextView monitorStatusText;
  public TextView permissionStatusText;
  /**
   * True only while the home screen built by showHomeScreen is on screen; showScreen resets it
   * before any screen is built.
   */
  public boolean homeShown = false;
  public LinearLayout offerPreviewLayout;
  public Button startButton;
  public Button stopButton;
  /**
   * Holds the latest draft shown in the home preview together with the score setting in force when
   * it was drawn; both are null on every other screen because showScreen clears them.
   */
  public OfferDraft previewOffer;
  public Boolean scoreShown;
  /**
   * Key of the screen on display; it is saved in the instance state and decides what saveOpenEdits
   * and onBackPressed do.
   */
  public String currentScreen = "GigWisely";
  public AlertDialog dialog;
  /**
   * Non-null only on the Strategy screen; applyRuleEdit and saveOpenEdits do nothing while it is
   * null.
   */
  public MarketProfile activeStrategy;
  public TextView ruleErrorText;
  /**
   * Guard against re-entry: while a rule edit is being applied, nested calls to applyRuleEdit or
   * saveOpenEdits return at once.
   */
  public boolean applyingRule = false;
  public boolean keyboardShown = false;
  public ListView historyList;
  public OfferListAdapter historyAdapter;
  public TextView historyCountText;
  public ArrayList<JSONObject> offers;
  /**
   * Screens that Back returns to from Account and from Our mission, recorded by showScreen when
   * those screens are entered from elsewhere.
   */
  public String accountParent = "GigWisely";
  public String missionParent = "About";
  public TextView accountStatusText;
  public TextView subscriptionStatusText;
  public TextView subscriptionDetailText;
  public Button subscribeButton;
  public Button manageSubscriptionButton;

  /**
   * Maps a rule key such as "accept" or "hourly" to the TextView that shows its value, so a saved
   * edit can update the row without rebuilding the screen.
   */
  public final HashMap<String, TextView> ruleViews = new HashMap<>();
  /**
   * Rule editors keyed by rule key; being a LinkedHashMap, saveOpenEdits applies them in the order
   * they were added.
   */
  public final LinkedHashMap<String, EditText> ruleInputs = new LinkedHashMap<>();
  public final HashMap<String,BigDecimal> pendingRules = new HashMap<>();

  /**
   * Refilled in place by refreshHistoryList and never replaced, so anything holding this list sees
   * each new filter result.
   */
  public final ArrayList<JSONObject> filteredOffers = new ArrayList<>();
  public String searchText = "";
  /**
   * Only 1 and 2 move the start time in refreshHistoryList; any other value keeps every timestamp.
   */
  public int dateFilter = 0; // 0 all, 1 today, 2 week

  public boolean diagnosticsShown = false;
  /**
   * Static and volatile so code outside this activity, on any thread, reads the latest foreground
   * state and the elapsedRealtime of the last pause.
   */
  public static volatile boolean inForeground = false;
  public static volatile long pausedAtMillis = 0;
  /**
   * Created with no Looper argument, so it posts to the thread that builds the activity, the main
   * thread; refreshTask is posted on it from onResume.
   */
  public final Handler handler = new Handler();
  public final RefreshTask refreshTask = new RefreshTask(1, this);

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without a stored session, sends the user to AuthActivity and ends this activity before any
    // view, context or initializer is set up.
    if (!AccountSession.hasSession(this)) {
      startActivity(new Intent(this, AuthActivity.class));
      finish();
      return;
    }
    getWindow()
        .getDecorView()
        .setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    // Publishes the application context through a static field, taking OcrHelper's class lock so
    // the write is synchronized with other code that locks the same class.
    synchronized (OcrHelper.class) {
      OcrHelper.appContext = getApplicationContext();
    }
    AppInitializer.initialize();
    // On re-creation the parent screens are restored before openScreen, so the rebuilt screen's
    // back button and Back press lead where they did before; a missing key falls back to home or
    // About.
    if (savedInstanceState != null) {
      accountParent = savedInstanceState.getString("accountParent", "GigWisely");
      missionParent = savedInstanceState.getString("missionParent", "About");
      currentScreen = savedInstanceState.getString("screen", "GigWisely");
      openScreen(currentScreen);
    } else {
      showHomeScreen();
    }
  }

  public final void showScreen(String title) {
    // Must run while currentScreen still names the old screen and ruleInputs still holds its
    // editors, since saveOpenEdits works only when the current screen is Strategy.
    saveOpenEdits();
    String previous = currentScreen;
    // The parent is recorded only when Account is entered from a screen that is not one of its own
    // sub-screens. For example, Home then Account sets it to the home key, and coming back from
    // Display to Account leaves it unchanged, so Back from Account still returns home.
    if (title.equals("Account")
        && !previous.equals("Account")
        && !Arrays.asList(
                "Subscription",
                "Display",
                "Permissions & monitoring",
                "Account & sync",
                "Diagnostics",
                "Data")
            .contains(previous)) {
      accountParent = previous;
    }
    if (title.equals("Our mission") && !previous.equals("Our mission")) {
      missionParent = previous;
    }
    currentScreen = title;
    // Everything tied to the old view tree is dropped here; update methods such as
    // updateSubscriptionStatus test these fields for null, so views that are no longer shown are
    // not touched.
    if (dialog != null) {
      dialog.dismiss();
      dialog = null;
    }
    ruleInputs.clear();
    ruleViews.clear();
    pendingRules.clear();
    activeStrategy = null;
    subscriptionDetailText = null;
    subscribeButton = null;
    manageSubscriptionButton = null;
    // Hides the soft keyboard of whatever view had focus, since that view is about to be removed.
    View focus = getCurrentFocus();
    if (focus != null) {
      ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
          .hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }
    homeShown = false;
    monitorStatusText = null;
    permissionStatusText = null;
    accountStatusText = null;
    subscriptionStatusText = null;
    startButton = null;
    stopButton = null;
    offerPreviewLayout = null;
    previewOffer = null;
    scoreShown = null;
    diagnosticsShown = false;

    // Root layout is a vertical column of header row, weighted ScrollView holding contentLayout,
    // and bottom navigation row, in that order.
    LinearLayout root = LayoutFactory.createColumn(this);
    root.setBackgroundColor(0xFFF5F0E7);
    setContentView(root);
    root.setOnApplyWindowInsetsListener(new MainInsetsListener(this, root));

    LinearLayout header = LayoutFactory.createRow(this);
    header.setPadding(
        LayoutFactory.dp(this, 20),
        LayoutFactory.dp(this, 14),
        LayoutFactory.dp(this, 20),
        LayoutFactory.dp(this, 14));
    // The four tab screens get no back button; every other screen does, and its content
    // description names the parent from parentScreenOf, for example "Back to Info" on FAQs.
    if (!Arrays.asList("GigWisely", "History", "Strategy", "Info").contains(title)) {
      ImageButton back = new ImageButton(this);
      back.setId(R.id.screen_back);
      back.setImageResource(R.drawable.ic_back);
      back.setBackgroundColor(Color.TRANSPARENT);
      back.setContentDescription("Back to " + parentScreenOf(title));
      back.setOnClickListener(new MenuClickListener(this, 10));
      LinearLayout.LayoutParams backParams =
          new LinearLayout.LayoutParams(
              LayoutFactory.dp(this, 48), LayoutFactory.dp(this, 48));
      backParams.setMarginEnd(LayoutFactory.dp(this, 4));
      header.addView(back, backParams);
    }
    if (title.equals("GigWisely")) {
      ImageView logo = new ImageView(this);
      logo.setImageDrawable(getDrawable(R.drawable.gigwisely_mark).mutate());
      LinearLayout.LayoutParams logoParams =
          new LinearLayout.LayoutParams(LayoutFactory.dp(this, 26), LayoutFactory.dp(this, 26));
      logoParams.setMarginEnd(LayoutFactory.dp(this, 10));
      header.addView(logo, logoParams);
    }
    TextView titleView =
        ViewFactory.createTextView(
            this, title, title.equals("GigWisely") ? 22 : 24, 0xFF34382A, true);
    header.addView(titleView, LayoutFactory.defaultParams());

    ImageButton profile = new ImageButton(this);
    profile.setId(R.id.screen_account);
    profile.setImageDrawable(getDrawable(R.drawable.ic_person).mutate());
    profile.setPadding(
        LayoutFactory.dp(this, 11),
        LayoutFactory.dp(this, 11),
        LayoutFactory.dp(this, 11),
        LayoutFactory.dp(this, 11));
    profile.setBackground(LayoutFactory.roundedBackground(this, 0xFFE6E8D8, 24));
    profile.setContentDescription("Open Account");
    profile.setOnClickListener(new MainClickListener(this, 0));
    header.addView(
        profile,
        new LinearLayout.LayoutParams(LayoutFactory.dp(this, 44), LayoutFactory.dp(this, 44)));
    root.addView(header);

    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    contentLayout = LayoutFactory.createColumn(this);
    contentLayout.setPadding(
        LayoutFactory.dp(this, 20),
        LayoutFactory.dp(this, 8),
        LayoutFactory.dp(this, 20),
        LayoutFactory.dp(this, 24));
    scroll.addView(contentLayout);

    // Works out which tab to highlight: Manage strategies counts as Strategy and the help pages
    // count as Info, while Account and its sub-screens highlight no tab.
    String selectedTab = "";
    if (title.equals("GigWisely")) selectedTab = "Home";
    else if (title.equals("History")) selectedTab = "History";
    else if (title.equals("Strategy") || title.equals("Manage strategies")) selectedTab = "Strategy";
    else if (Arrays.asList(
            "Info", "How it works", "FAQs", "Privacy", "About", "Our mission")
        .contains(title)) selectedTab = "Info";
    LinearLayout nav = LayoutFactory.createRow(this);
    nav.setBaselineAligned(false);
    nav.setId(R.id.main_navigation);
    nav.setPadding(
        LayoutFactory.dp(this, 12),
        LayoutFactory.dp(this, 8),
        LayoutFactory.dp(this, 12),
        LayoutFactory.dp(this, 8));
    nav.setBackgroundColor(0xFFFFFDF8);
    root.addView(nav);
    nav.addView(
        createTabButton("Home", R.drawable.ic_home, R.id.tab_home, selectedTab.equals("Home"), new MainClickListener(this, 1)),
        new LinearLayout.LayoutParams(0, LayoutFactory.dp(this, 64), 1));
    nav.addView(
        createTabButton("History", R.drawable.ic_history, R.id.tab_history, selectedTab.equals("History"), new MainClickListener(this, 2)),
        new LinearLayout.LayoutParams(0, LayoutFactory.dp(this, 64), 1));
    nav.addView(
        createTabButton("Strategy", R.drawable.ic_strategy, R.id.tab_strategy, selectedTab.equals("Strategy"), new MainClickListener(this, 3)),
        new LinearLayout.LayoutParams(0, LayoutFactory.dp(this, 64), 1));
    nav.addView(
        createTabButton("Info", R.drawable.ic_info, R.id.tab_info, selectedTab.equals("Info"), new MainClickListener(this, 4)),
        new LinearLayout.LayoutParams(0, LayoutFactory.dp(this, 64), 1));
  }

  /**
   * Builds one bottom tab as a TextView with its icon above the label. The icon is mutated before
   * tinting so the tint does not change the shared drawable, and its bounds are set by hand
   * because setCompoundDrawables uses the bounds given rather than the intrinsic size. The click
   * is handed to a StrategyClickListener that wraps the listener passed in.
   */
  public final TextView createTabButton(
      String label, int icon, int id, boolean selected, View.OnClickListener click) {
    TextView tab = new TextView(this);
    tab.setGravity(Gravity.CENTER);
    tab.setSingleLine(true);
    tab.setFocusable(true);
    tab.setStateListAnimator(null);
    tab.setElevation(0);
    tab.setId(id);
    tab.setText(label);
    tab.setAllCaps(false);
    tab.setTextSize(11);
    tab.setTextColor(selected ? 0xFF48583A : 0xFF686B5D);
    tab.setMinHeight(LayoutFactory.dp(this, 58));
    tab.setMinimumHeight(LayoutFactory.dp(this, 58));
    tab.setMinimumWidth(0);
    tab.setPadding(0, LayoutFactory.dp(this, 6), 0, LayoutFactory.dp(this, 6));
    tab.setBackground(
        LayoutFactory.roundedBackground(this, selected ? 0xFFE6E8D8 : 0xFFFFFDF8, 16));
    Drawable drawable = getDrawable(icon).mutate();
    drawable.setTint(selected ? 0xFF48583A : 0xFF686B5D);
    drawable.setBounds(0, 0, LayoutFactory.dp(this, 22), LayoutFactory.dp(this, 22));
    tab.setCompoundDrawables(null, drawable, null, null);
    tab.setCompoundDrawablePadding(LayoutFactory.dp(this, 5));
    tab.setSelected(selected);
    tab.setOnClickListener(new StrategyClickListener(this, click, 1));
    return tab;
  }

  /**
   * showScreen runs first to reset state and create a fresh contentLayout; the home content is
   * then appended to it.
   */
  public final void showHomeScreen() {
    showScreen("GigWisely");
    TextView message =
        ViewFactory.createTextView(this, "Your work. Your choice.", 28, 0xFF34382A, true);
    message.setId(R.id.home_message);
    message.setSingleLine(true);
    message.setHorizontallyScrolling(false);
    message.setAutoSizeTextTypeUniformWithConfiguration(16, 28, 1, TypedValue.COMPLEX_UNIT_SP);
    contentLayout.addView(
        message, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LayoutFactory.dp(this, 38)));
    LayoutFactory.addSpacer(contentLayout, 6);
    TextView subtitle =
        ViewFactory.createTextView(
            this, "Clear numbers. Your decision.", 15, 0xFF686B5D, false);
    contentLayout.addView(subtitle);
    LayoutFactory.addSpacer(contentLayout, 22);

    LinearLayout card = LayoutFactory.createColumn(this);
    card.setPadding(
        LayoutFactory.dp(this, 20),
        LayoutFactory.dp(this, 20),
        LayoutFactory.dp(this, 20),
        LayoutFactory.dp(this, 18));
    card.setBackground(LayoutFactory.roundedBackground(this, 0xFF48583A, 28));
    contentLayout.addView(card);

    LinearLayout statusRow = LayoutFactory.createRow(this);
    // The status text and the visibility of the stop button come from CaptureService.running when
    // the screen is built; they are kept in fields so they can be updated later without a rebuild.
    monitorStatusText =
        ViewFactory.createTextView(
            this,
            CaptureService.running ? "●  Monitoring on" : "Ready to monitor",
            20,
            Color.WHITE,
            true);
    monitorStatusText.setId(R.id.monitor_status);
    statusRow.addView(monitorStatusText, LayoutFactory.defaultParams());
    TextView badge = ViewFactory.createTextView(this, "UBER", 10, 0xFF48583A, true);
    badge.setPadding(LayoutFactory.dp(this, 10), LayoutFactory.dp(this, 6),
        LayoutFactory.dp(this, 10), LayoutFactory.dp(this, 6));
    badge.setBackground(LayoutFactory.roundedBackground(this, 0xFFE6E8D8, 16));
    statusRow.addView(badge);
    card.addView(statusRow);
    LayoutFactory.addSpacer(card, 6);
    card.addView(
        ViewFactory.createTextView(
            this, "Passenger offers · analyzed on your phone", 12, 0xFFE6E8D8, false));
    LayoutFactory.addSpacer(card, 18);

    Button strategy =
        ViewFactory.createButton(
            this,
            "Strategy · " + ProfileStore.getActiveProfile(this).profileName,
            0xFF48583A,
            false,
            new MainClickListener(this, 10));
    strategy.setId(R.id.home_strategy);
    strategy.setContentDescription(
        "Choose strategy, " + ProfileStore.getActiveProfile(this).profileName);
    strategy.setCompoundDrawablesWithIntrinsicBounds(
        getDrawable(R.drawable.ic_strategy).mutate(), null, null, null);
    strategy.setCompoundDrawablePadding(LayoutFactory.dp(this, 10));
    strategy.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    card.addView(strategy, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    LayoutFactory.addSpacer(card, 10);
    startButton =
        ViewFactory.createButton(
            this, "Start monitoring", 0xFFFFFDF8, true, new MainClickListener(this, 11));
    startButton.setTextColor(0xFF48583A);
    startButton.setCompoundDrawablesWithIntrinsicBounds(
        getDrawable(R.drawable.ic_play).mutate(), null, null, null);
    startButton.setCompoundDrawablePadding(LayoutFactory.dp(this, 8));
    startButton.setId(R.id.start_monitoring);
    card.addView(startButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    stopButton =
        ViewFactory.createButton(
            this,
            "■  Stop monitoring",
            0xFFBE2340,
            true,
            new MainClickListener(this, 12));
    stopButton.setId(R.id.stop_monitoring);
    stopButton.setVisibility(CaptureService.running ? View.VISIBLE : View.GONE);
    card.addView(stopButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    LayoutFactory.addSpacer(card, 12);
    // homeShown is set only once the monitoring card's controls exist.
    homeShown = true;
    subscriptionStatusText = ViewFactory.createTextView(
        this, subscriptionSummary(), 11, 0xFFE6E8D8, false);
    subscriptionStatusText.setContentDescription("Subscription and trial status");
    subscriptionStatusText.setOnClickListener(new MainClickListener(this, 13));
    card.addView(subscriptionStatusText);
    // The overlay-permission button appears only while drawing over other apps is not allowed.
    if (!Settings.canDrawOverlays(this)) {
      LayoutFactory.addSpacer(contentLayout, 12);
      Button overlay =
          createSecondaryButton(
              "Allow floating recommendations", new MainClickListener(this, 14));
      overlay.setId(R.id.allow_overlay);
      contentLayout.addView(overlay, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    LayoutFactory.addSpacer(contentLayout, 24);
    LinearLayout headerRow = LayoutFactory.createRow(this);
    headerRow.addView(
        ViewFactory.createTextView(this, "Latest recommendation", 20, 0xFF34382A, true),
        LayoutFactory.defaultParams());
    TextView viewAll = ViewFactory.createTextView(this, "History", 13, 0xFF48583A, true);
    viewAll.setPadding(LayoutFactory.dp(this, 12), LayoutFactory.dp(this, 8),
        0, LayoutFactory.dp(this, 8));
    viewAll.setOnClickListener(new MainClickListener(this, 15));
    headerRow.addView(viewAll);
    contentLayout.addView(headerRow);
    LayoutFactory.addSpacer(contentLayout, 12);
    offerPreviewLayout = LayoutFactory.createColumn(this);
    contentLayout.addView(offerPreviewLayout);
    // Shows the latest detected draft as a card when there is one and remembers the draft and the
    // score setting used to draw it; otherwise an empty-state message is shown.
    if (DetectionStats.shared.latestDraft != null) {
      previewOffer = DetectionStats.shared.latestDraft;
      scoreShown = ScoreSetting.isShown(this);
      offerPreviewLayout.addView(RideCardBuilder.buildCardFromRide(this, previewOffer));
    } else {
      LinearLayout empty = ViewFactory.createColumn(this);
      empty.addView(
          ViewFactory.createTextView(
              this, "Your next offer starts here", 18, 0xFF34382A, true));
      LayoutFactory.addSpacer(empty, 8);
      empty.addView(
          ViewFactory.createTextView(
              this,
              "Start monitoring. Open your driver app. We’ll bring the numbers into focus.",
              14,
              0xFF686B5D,
              false));
      offerPreviewLayout.addView(empty);
    }

    LayoutFactory.addSpacer(contentLayout, 20);
    addMenuRow(
        "Built around your choices",
        "",
        "Read our mission",
        R.id.home_mission,
        R.drawable.gigwisely_mark,
        new MainClickListener(this, 16));
  }

  /**
   * Lists all saved strategies, marking the active one with a check mark. While monitoring, the
   * per-row action buttons and the create button are disabled.
   */
  public final void showStrategies() {
    showScreen("Manage strategies");
    addBodyText("Choose your active strategy or manage saved strategies.");
    MarketProfile active = ProfileStore.getActiveProfile(this);
    boolean monitoring = CaptureService.running;
    if (monitoring) {
      addBodyText("Stop monitoring before changing strategies.");
    }
    for (MarketProfile strategy : ProfileStore.listProfiles(this)) {
      LinearLayout row =
          addMenuRow(
              strategy.profileName,
              strategy.profileId.equals(active.profileId) ? "✓" : "",
              null,
              0,
              0,
              new StrategyClickListener(this, strategy, 0));
      row.setContentDescription(
          "Use strategy "
              + strategy.profileName
              + (strategy.profileId.equals(active.profileId) ? ", active" : ""));
      // addMenuRow adds the chevron as the row's last child, because the separator goes into
      // contentLayout and not into the row; removing that last child swaps the chevron for the
      // actions button.
      row.removeViewAt(row.getChildCount() - 1);
      Button actions = new Button(this);
      actions.setText("⋮");
      actions.setTextSize(24);
      actions.setContentDescription("Strategy actions for " + strategy.profileName);
      actions.setMinimumWidth(0);
      actions.setMinHeight(LayoutFactory.dp(this, 48));
      actions.setStateListAnimator(null);
      actions.setBackgroundColor(Color.TRANSPARENT);
      actions.setTextColor(0xFF34382A);
      actions.setEnabled(!monitoring);
      row.addView(
          actions,
          new LinearLayout.LayoutParams(
              LayoutFactory.dp(this, 48), LayoutFactory.dp(this, 48)));
      actions.setOnClickListener(new ToggleViewClickListener(this, actions, strategy, 0));
    }
    LayoutFactory.addSpacer(contentLayout, 24);
    View create =
        ViewFactory.createButton(
            this,
            "+ Create strategy",
            0xFF48583A,
            true,
            new MenuClickListener(this, 7));
    create.setId(R.id.create_strategy);
    create.setEnabled(!monitoring);
    contentLayout.addView(create, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    LayoutFactory.addSpacer(contentLayout, 14);
    addBodyText(
        "New strategies use app defaults. Duplicate copies all settings. Creating or duplicating selects the new strategy.");
  }

  /**
   * Refuses to delete the only strategy. When the strategy being deleted is the active one, the
   * message names the first other profile accepted by OtherStrategyPredicate as the replacement.
   * The delete itself runs only from the dialog's positive button.
   */
  public final void confirmDeleteStrategy(MarketProfile strategy) {
    ArrayList<MarketProfile> profiles = ProfileStore.listProfiles(this);
    MarketProfile active = ProfileStore.getActiveProfile(this);
    if (profiles.size() == 1) {
      Toast.makeText(this, "Keep at least one strategy.", Toast.LENGTH_LONG).show();
      return;
    }
    String message = "Delete " + strategy.profileName + "? Existing history is retained.";
    if (strategy.profileId.equals(active.profileId)) {
      MarketProfile replacement =
          (MarketProfile) profiles.stream().filter(new OtherStrategyPredicate(strategy)).findFirst().get();
      message += " Active strategy will switch to " + replacement.profileName + ".";
    }
    new AlertDialog.Builder(this)
        .setMessage(message)
        .setNegativeButton("Cancel", null)
        .setPositiveButton("Delete", new StrategyDeleteClickListener(this, strategy))
        .show();
  }

  /**
   * Swaps the ScrollView for a plain column at the same index in the root, so the ListView gets a
   * weighted height and scrolls by itself instead of sitting inside another scrolling view.
   */
  public final void showOffers() {
    showScreen("History");
    ScrollView scroll = (ScrollView) contentLayout.getParent();
    LinearLayout root = (LinearLayout) scroll.getParent();
    int scrollIndex = root.indexOfChild(scroll);
    scroll.removeView(contentLayout);
    root.removeView(scroll);
    contentLayout = LayoutFactory.createColumn(this);
    contentLayout.setPadding(
        LayoutFactory.dp(this, 20), 0, LayoutFactory.dp(this, 20), 0);
    root.addView(contentLayout, scrollIndex, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    LinearLayout filtersRow = LayoutFactory.createRow(this);
    historyCountText =
        ViewFactory.createTextView(this, "Your recent offers", 13, 0xFF686B5D, false);
    filtersRow.addView(historyCountText, LayoutFactory.defaultParams());
    Spinner dateSelector = new Spinner(this);
    dateSelector.setId(R.id.history_date_filter);
    dateSelector.setContentDescription("Filter offer dates");
    dateSelector.setAdapter(
        new ArrayAdapter<>(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            new String[] {"All dates", "Today", "Last 7 days"}));
    dateSelector.setBackground(LayoutFactory.roundedBackground(this, 0xFFE6E8D8, 20));
    filtersRow.addView(
        dateSelector,
        new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, LayoutFactory.dp(this, 42)));
    contentLayout.addView(filtersRow);
    LayoutFactory.addSpacer(contentLayout, 16);
    EditText search =
        ViewFactory.createEditText(this, "", "Search pickup or destination", InputType.TYPE_CLASS_TEXT);
    search.setId(R.id.history_search);
    search.setContentDescription("Search pickup or destination");
    search.setCompoundDrawablesWithIntrinsicBounds(
        getDrawable(R.drawable.ic_search).mutate(), null, null, null);
    search.setCompoundDrawablePadding(LayoutFactory.dp(this, 10));
    contentLayout.addView(search, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    // The offers are read once, when the screen opens, and the database is closed right away;
    // filters then work only on this in-memory list.
    try (OfferDatabase database = new OfferDatabase(this)) {
      offers = database.recentOffers();
    }
    // Filters are reset before the first refresh, and the text and spinner listeners are attached
    // only after it, so the list first shows all loaded offers.
    searchText = "";
    dateFilter = 0;
    historyList = new ListView(this);
    historyList.setId(R.id.history_list);
    historyList.setDivider(null);
    historyList.setDividerHeight(0);
    historyList.setClipToPadding(false);
    historyList.setPadding(0, LayoutFactory.dp(this, 16), 0, LayoutFactory.dp(this, 20));
    historyList.setCacheColorHint(Color.TRANSPARENT);
    contentLayout.addView(historyList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    historyAdapter = new OfferListAdapter(this);
    historyList.setAdapter(historyAdapter);
    refreshHistoryList();
    search.addTextChangedListener(new SearchTextWatcher(this, 0));
    dateSelector.setOnItemSelectedListener(new SpinnerSelectionListener(0, this));
  }

  /**
   * Rebuilds filteredOffers from offers by date and then by location text, and does nothing until
   * showOffers has created the list, the adapter and the data.
   */
  public final void refreshHistoryList() {
    if (historyList == null || historyAdapter == null || offers == null) return;
    filteredOffers.clear();
    // Start time in epoch milliseconds: 0 keeps every offer, 1 uses today's local midnight, and 2
    // uses now minus 604,800,000 ms, which is 7 × 24 × 3600 × 1000.
    long start = 0;
    if (dateFilter == 1) {
      Calendar calendar = Calendar.getInstance();
      calendar.set(Calendar.HOUR_OF_DAY, 0);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);
      start = calendar.getTimeInMillis();
    } else if (dateFilter == 2) {
      start = System.currentTimeMillis() - 604_800_000L;
    }
    for (JSONObject offer : offers) {
      // An offer without a timestamp reads as 0, so it stays under All dates but is dropped by
      // Today and Last 7 days.
      if (offer.optLong("timestamp") < start) continue;
      // Pickup, destination and both city names are joined and lower-cased with Locale.ROOT; an
      // empty searchText is contained in every string, so it matches every offer.
      String locations =
          (offer.optString("pickupPoint", "")
                  + " "
                  + offer.optString("destinationPoint", "")
                  + " "
                  + offer.optString("originCity", "")
                  + " "
                  + offer.optString("destinationCity", ""))
              .toLowerCase(Locale.ROOT);
      if (locations.contains(searchText)) filteredOffers.add(offer);
    }
    // For example, 3 matches out of a full load of 200 give "3 recent offers · latest 200", and 1
    // match gives "1 recent offer".
    historyCountText.setText(
        filteredOffers.size()
            + " recent offer"
            + (filteredOffers.size() == 1 ? "" : "s")
            + (offers.size() == 200 ? " · latest 200" : ""));
    historyAdapter.notifyDataSetChanged();
    historyList.setSelection(0);
  }

  /**
   * Maps a saved or parent screen key back to its builder; any unknown key, the home key included,
   * opens the home screen.
   */
  public final void openScreen(String title) {
    switch (title) {
      case "Strategy": showStrategyScreen(); break;
      case "History": showOffers(); break;
      case "Info": showInfoScreen(); break;
      case "About": showAboutScreen(); break;
      case "Account": showAccountScreen(); break;
      case "Subscription": showSubscriptionScreen(); break;
      case "Our mission": showMissionScreen(); break;
      case "Display": showDisplayScreen(); break;
      case "Permissions & monitoring": showPermissionsScreen(); break;
      case "Account & sync": showAccountSyncScreen(); break;
      case "Diagnostics": showDiagnosticsScreen(); break;
      case "How it works": showHowItWorksScreen(); break;
      case "FAQs": showFAQsScreen(); break;
      case "Privacy": showPrivacyScreen(); break;
      case "Data": showDataScreen(); break;
      case "Manage strategies": showStrategies(); break;
      default: showHomeScreen(); break;
    }
  }

  /**
   * Sets activeStrategy, which turns on rule editing and saving. The key passed to each addRuleRow
   * must be one that getRuleValue and setRuleValue recognise, or saving that row fails.
   */
  public final void showStrategyScreen() {
    showScreen("Strategy");
    activeStrategy = ProfileStore.getActiveProfile(this);
    ScoringStrategy rules = activeStrategy.passengerRules;
    addMenuRow(
        activeStrategy.profileName,
        "Change",
        "Active strategy",
        R.id.change_strategy,
        R.drawable.ic_strategy,
        new MenuClickListener(this, 6));
    addMenuRow(
        "Manage strategies",
        "",
        null,
        R.id.manage_strategies,
        0,
        new MenuClickListener(this, 8));
    addSectionTitle("Passenger rules");
    if (CaptureService.running) {
      addBodyText("Stop monitoring before editing your strategy.");
    }
    ruleErrorText = ViewFactory.createTextView(this, "", 14, 0xFFBE2340, true);
    ruleErrorText.setId(R.id.rule_error);
    ruleErrorText.setVisibility(View.GONE);
    contentLayout.addView(ruleErrorText);
    LinearLayout scoring = contentLayout;
    addSectionHeader("SCORING");
    // toPlainString shows BigDecimal values without exponent notation, so the value shown matches
    // what the parser reads back.
    addRuleRow(scoring, "Accept RideScore", rules.acceptScore.toPlainString(), "accept", R.id.accept_score, "");
    addRuleRow(scoring, "Borderline RideScore", rules.borderlineScore.toPlainString(), "borderline", R.id.borderline_score, "");
    contentLayout.addView(ViewFactory.createTextView(this, "Accept must be at least borderline.", 12, 0xFF686B5D, false));
    addSectionHeader("SAFEGUARDS");
    addRuleRow(scoring, "Minimum fare ($)", rules.minFare.toPlainString(), "minimumFare", R.id.minimum_fare, "USD");
    contentLayout.addView(ViewFactory.createTextView(this, "0 disables the minimum fare.", 12, 0xFF686B5D, false));
    addRuleRow(scoring, "Minimum est. gross/hr ($)", rules.minHourly.toPlainString(), "hourly", R.id.minimum_hourly_value, "USD / hr");
    addModeSelector(scoring, "hourly", rules.hourlyMode);
    addRuleRow(scoring, "Minimum $/mile", rules.minPerMile.toPlainString(), "mileage", R.id.minimum_mileage_value, "USD / mi");
    addModeSelector(scoring, "mileage", rules.mileageMode);
    addRuleRow(scoring, "Minimum rider rating", rules.minRating.toPlainString(), "rating", R.id.minimum_rating_value, "1–5");
    addModeSelector(scoring, "rating", rules.ratingMode);
    addBodyText(
        "Tap a rule to change its value. Close the editor to save automatically. Warn adds a message; Reject overrides RideScore.");
  }

  /**
   * Adds one tappable rule row and records its value TextView under the key in ruleViews. The row
   * is disabled while monitoring, and its click listener receives the title, key, suffix, value
   * view and row.
   */
  public final void addRuleRow(
      LinearLayout parent,
      String title,
      String value,
      String key,
      int id,
      String suffix) {
    LinearLayout row = LayoutFactory.createRow(this);
    row.setId(id);
    row.setMinimumHeight(LayoutFactory.dp(this, 64));
    row.setPadding(0, LayoutFactory.dp(this, 12), 0, LayoutFactory.dp(this, 12));
    row.addView(
        ViewFactory.createTextView(this, title, 15, 0xFF34382A, true),
        LayoutFactory.defaultParams());
    ImageButton info = new ImageButton(this);
    info.setImageResource(R.drawable.ic_info);
    info.setContentDescription("About " + title);
    info.setBackgroundColor(Color.TRANSPARENT);
    info.setColorFilter(0xFF48583A);
    info.setPadding(
        LayoutFactory.dp(this, 13),
        LayoutFactory.dp(this, 13),
        LayoutFactory.dp(this, 13),
        LayoutFactory.dp(this, 13));
    info.setOnClickListener(new ToggleViewClickListener(this, title, key, 1));
    row.addView(info, new LinearLayout.LayoutParams(
        LayoutFactory.dp(this, 48), LayoutFactory.dp(this, 48)));
    TextView current = ViewFactory.createTextView(this, value, 18, 0xFF48583A, true);
    current.setPadding(LayoutFactory.dp(this, 16), 0, LayoutFactory.dp(this, 8), 0);
    row.addView(current);
    TextView chevron = ViewFactory.createTextView(this, "›", 22, 0xFF686B5D, false);
    chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    row.addView(chevron);
    ruleViews.put(key, current);
    row.setEnabled(!CaptureService.running);
    row.setFocusable(true);
    row.setContentDescription(title + ", " + value + ", tap to change");
    row.setBackground(
        new RippleDrawable(
            ColorStateList.valueOf(0x1648583A),
            null,
            LayoutFactory.roundedBackground(this, Color.WHITE, 0)));
    row.setOnClickListener(new EditStrategyClickListener(this, title, key, suffix, current, row));
    parent.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    ViewFactory.invalidateLayout(parent);
  }

  /**
   * Adds an Off/Warn/Reject row for one rule. Every listener gets the same options array, which is
   * filled as the loop runs, so all three buttons are in it by the time any is clicked.
   */
  public final void addModeSelector(LinearLayout parent, String key, int value) {
    LinearLayout buttons = LayoutFactory.createRow(this);
    final Button[] options = new Button[3];
    String[] labels = {"Off", "Warn", "Reject"};
    for (int index = 0; index < 3; index++) {
      Button option =
          ViewFactory.createButton(
              this,
              labels[index],
              0xFF48583A,
              false,
              new RuleModeSelectListener(this, index, key, options));
      options[index] = option;
      option.setContentDescription(key + " mode " + labels[index]);
      option.setEnabled(!CaptureService.running);
      // The option whose index equals EnumValues.ordinal(value) is shown selected and filled.
      option.setSelected(index == EnumValues.ordinal(value));
      if (index == EnumValues.ordinal(value)) {
        option.setTextColor(Color.WHITE);
        option.setBackground(LayoutFactory.roundedBackground(this, 0xFF48583A, 24));
      }
      LinearLayout.LayoutParams optionParams = LayoutFactory.defaultParams();
      optionParams.setMargins(LayoutFactory.dp(this, 2), 0, LayoutFactory.dp(this, 2), 0);
      buttons.addView(option, optionParams);
    }
    parent.addView(buttons);
    LayoutFactory.addSpacer(parent, 16);
  }

  /**
   * Returns true when there is nothing to do or the value was saved, and false when it was
   * rejected. The early return sits outside the try, so a nested call does not reset applyingRule
   * through finally.
   */
  public final boolean applyRuleEdit(String key, EditText input) {
    if (applyingRule || activeStrategy == null) return true;
    String text = input.getText().toString().trim();
    String oldText = getRuleValue(activeStrategy.passengerRules, key);
    try {
      BigDecimal value = OfferParser.parseDecimal(text);
      BigDecimal old = OfferParser.parseDecimal(oldText);
      // compareTo ignores scale, so "10" and "10.00" count as unchanged and nothing is written; an
      // unchanged value is accepted even while monitoring.
      if (value.compareTo(old) == 0) return true;
      if (CaptureService.running) throw new IllegalArgumentException("Stop monitoring before editing your strategy.");
      applyingRule = true;
      // The change is made on a fresh profile read from ProfileStore and saved back;
      // activeStrategy is replaced only after updateProfile returns, so a failure leaves the
      // in-memory strategy as it was.
      MarketProfile copy = ProfileStore.getProfile(this, activeStrategy.profileId);
      setRuleValue(copy.passengerRules, key, value);
      ProfileStore.updateProfile(this, copy);
      activeStrategy = copy;
      input.setError(null);
      if (ruleViews.containsKey(key)) {
        ruleViews.get(key).setText(value.toPlainString());
      }
      if (ruleErrorText != null) ruleErrorText.setVisibility(View.GONE);
      return true;
    } catch (RuntimeException error) {
      input.setText(oldText);
      input.setError(error.getMessage() == null ? "Enter a valid value" : error.getMessage());
      input.announceForAccessibility(
          "Value not saved. " + (error.getMessage() == null ? "Check this rule." : error.getMessage()));
      if (ruleErrorText != null) {
        ruleErrorText.setText("Value not saved. " + (error.getMessage() == null ? "Check this rule." : error.getMessage()));
        ruleErrorText.setVisibility(View.VISIBLE);
      }
      return false;
    } finally {
      applyingRule = false;
    }
  }

  /**
   * Applies every open rule editor, but only on the Strategy screen; it is called before screen
   * changes, on pause, before saving state and on Back, so typed values are kept without pressing
   * save.
   */
  public final void saveOpenEdits() {
    if (applyingRule || activeStrategy == null || !currentScreen.equals("Strategy")) return;
    for (Map.Entry<String, EditText> entry : ruleInputs.entrySet()) {
      applyRuleEdit(entry.getKey(), entry.getValue());
    }
  }

  /**
   * Maps a rule key to the field it is stored in: "hourly" is minHourly, "mileage" is minPerMile,
   * and "rating" is minRating.
   * Any key not listed, "rating" included, reads minRating.
   */
  public static String getRuleValue(ScoringStrategy rules, String key) {
    switch (key) {
      case "accept": return rules.acceptScore.toPlainString();
      case "borderline": return rules.borderlineScore.toPlainString();
      case "minimumFare": return rules.minFare.toPlainString();
      case "hourly": return rules.minHourly.toPlainString();
      case "mileage": return rules.minPerMile.toPlainString();
      default: return rules.minRating.toPlainString();
    }
  }

  /**
   * Unlike getRuleValue, an unknown key throws here; applyRuleEdit catches this like any other
   * invalid input.
   */
  public static void setRuleValue(
      ScoringStrategy rules, String key, BigDecimal value) {
    switch (key) {
      case "accept": rules.acceptScore = value; break;
      case "borderline": rules.borderlineScore = value; break;
      case "minimumFare": rules.minFare = value; break;
      case "hourly": rules.minHourly = value; break;
      case "mileage": rules.minPerMile = value; break;
      case "rating": rules.minRating = value; break;
      default: throw new IllegalArgumentException("Unknown rule");
    }
  }

  /**
   * Reuses the monitorStatusText field to hold the stats summary, and diagnosticsShown marks that
   * the field now holds this summary rather than the home status line.
   */
  public final void showDiagnosticsScreen() {
    showScreen("Diagnostics");
    diagnosticsShown = true;
    addBodyText("Technical session information for troubleshooting.");
    monitorStatusText =
        ViewFactory.createTextView(
            this, DetectionStats.shared.summary(), 14, 0xFF34382A, false);
    contentLayout.addView(monitorStatusText);
  }

  public final void showDisplayScreen() {
    showScreen("Display");
    Switch overlay = new Switch(this);
    overlay.setId(R.id.floating_recommendation_toggle);
    overlay.setText("Show RideScore");
    overlay.setChecked(ScoreSetting.isShown(this));
    overlay.setOnCheckedChangeListener(new SettingToggleListener(this, 0));
    contentLayout.addView(overlay);
    addBodyText(
        "Show RideScore beside the floating recommendation. History and the latest recommendation always show all six metrics. Hiding the floating score does not change scoring or CSV.");
    Switch debug = new Switch(this);
    debug.setText("Debug overlay with extracted values");
    // The debug switch starts from the "debug" flag in the "settings" preferences, false when it
    // is absent; changes go through SettingToggleListener.
    debug.setChecked(getSharedPreferences("settings", MODE_PRIVATE).getBoolean("debug", false));
    debug.setOnCheckedChangeListener(new SettingToggleListener(this, 1));
    contentLayout.addView(debug);
    addBodyText("Adds the raw score for troubleshooting when Show RideScore is enabled.");
  }

  public final void showPermissionsScreen() {
    showScreen("Permissions & monitoring");
    permissionStatusText =
        ViewFactory.createTextView(
            this,
            Settings.canDrawOverlays(this)
                ? "Floating recommendations enabled"
                : "Allow floating recommendations to continue",
            18,
            0xFF34382A,
            true);
    contentLayout.addView(permissionStatusText);
    LayoutFactory.addSpacer(contentLayout, 12);
    Button overlay =
        createSecondaryButton("Allow floating recommendations", new MenuClickListener(this, 5));
    overlay.setId(R.id.allow_overlay);
    contentLayout.addView(overlay, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    addSectionTitle("Choose what to share");
    // Picks the screen-sharing help text by API level: UPSIDE_DOWN_CAKE (API 34) and newer get the
    // single-app text.
    addBodyText(
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
            ? "Start monitoring from Home. Android offers A single app or Entire screen on supported devices. Select the driver app for single-app sharing. Choose Entire screen to switch between Uber and DoorDash. Stop and start monitoring to change the selection."
            : "This Android version supports entire-screen sharing. Single-app sharing requires a supported Android 14 or newer device.");
    addBodyText(
        "Keep the shared driver app visible. Android can stop sharing when the screen locks. Return to Home and restart monitoring when needed. Protected content cannot be read.");
    addBodyText(
        "Tap a floating recommendation to dismiss it. A fresh confirmed reading can show it again. Ride Companion never accepts or declines a trip for you.");
  }

  public final void showHowItWorksScreen() {
    showScreen("How it works");
    // Each help section is a string array whose first element is the title and second the body.
    for (String[] section : HelpTexts.helpSections) {
      addSectionTitle(section[0]);
      addBodyText(section[1]);
    }
  }

  public final void showFAQsScreen() {
    showScreen("FAQs");
    addBodyText("A little clarity goes a long way. Tap a question to read more.");
    LayoutFactory.addSpacer(contentLayout, 8);
    ViewFactory.addFaqItem(
        contentLayout,
        "Does GigWisely accept trips for me?",
        "No. It reads offers and gives you a recommendation. You decide whether to accept or decline in the driver app.");
    ViewFactory.addFaqItem(
        contentLayout,
        "Why can an offer be missed?",
        "Keep the selected shared app visible. Protected screens, incomplete details and Android sharing interruptions can prevent a reliable reading. Restart monitoring if sharing has stopped.");
    ViewFactory.addFaqItem(
        contentLayout,
        "Are my screen images saved?",
        "No recordings or screenshots are saved by GigWisely. Images are processed on your phone; structured offer details sync privately to your account.");
    ViewFactory.addFaqItem(
        contentLayout,
        "Is the hourly figure my fare?",
        "No. It is an estimated gross hourly rate based on the offer fare and total pickup plus trip time. It excludes operating costs and time between offers.");
    ViewFactory.addFaqItem(
        contentLayout,
        "Where can I export my history?",
        "Open Account at the top right, choose Data & CSV export, then Export CSV. History shows the latest 200 stored offers; export includes all stored records available to your account.");
    ViewFactory.addFaqItem(
        contentLayout,
        "What happens after checkout?",
        "Tap Open GigWisely on the return page. The app checks your subscription securely. You can also reopen the app and choose Account, View subscription.");
  }

  public final void showMissionScreen() {
    showScreen("Our mission");
    addSectionTitle("Your work. Your choice. Make it count.");
    addBodyText(
        "Driving takes time, effort and money. Every offer should be a choice you can understand.");
    addBodyText(
        "Our mission is to help hardworking drivers make informed decisions, value their time and build a more sustainable livelihood. We make the numbers clearer so you can choose what works best for your time, your costs and your goals.");
    addBodyText(
        "We believe drivers deserve clarity, independence and control over their work. Through practical tools and thoughtful action, we want to support a fairer future, one informed decision at a time.");
    addBodyText(
        "Whatever your market or your circumstances, the decision remains yours. We’re here to help you make it with confidence.");
    addSectionTitle("Built for the people doing the work.");
  }

  public final void showAboutScreen() {
    showScreen("About");
    addSectionTitle("GigWisely");
    addMenuRow(
        "Our mission",
        "",
        null,
        R.id.about_mission,
        R.drawable.ic_mission,
        new MainClickListener(this, 5));
    // If the package info lookup fails, the exception is swallowed and the version line is simply
    // left out.
    try {
      String version =
          getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
      addBodyText("Version " + version);
    } catch (Exception ignored) {
    }
    addBodyText(
        "A companion for informed driving decisions. Recommendations are estimates based on readable offer information, not guaranteed earnings.");
  }

  public final void showInfoScreen() {
    showScreen("Info");
    addBodyText("Make the most of GigWisely.");
    addSectionHeader("GETTING STARTED");
    addMenuRow(
        "How it works",
        "",
        "The formula, metrics and your strategy",
        R.id.how_it_works,
        R.drawable.ic_info,
        new MenuClickListener(this, 0));
    addMenuRow(
        "FAQs",
        "",
        "Answers to common questions",
        R.id.faqs,
        R.drawable.ic_info,
        new MenuClickListener(this, 1));
    addSectionHeader("HELP & INFORMATION");
    addMenuRow(
        "Support",
        "",
        null,
        R.id.support,
        R.drawable.ic_info,
        new MenuClickListener(this, 2));
    addMenuRow(
        "Privacy",
        "",
        null,
        R.id.privacy,
        R.drawable.ic_privacy,
        new MenuClickListener(this, 3));
    addMenuRow(
        "About GigWisely",
        "",
        null,
        R.id.about,
        R.drawable.ic_info,
        new MenuClickListener(this, 4));
  }

  public final void showDataScreen() {
    showScreen("Data");
    addSectionTitle("Your offer history");
    addBodyText(
        "Export all stored offers available to your signed-in account. Export works offline and remains available without an active subscription.");
    addBodyText(
        "CSV includes the extracted fare, travel estimates, displayed locations, recommendation and applied strategy. Screen images and account credentials are not included.");
    View exportButton =
        ViewFactory.createButton(
            this, "Export CSV", 0xFF48583A, true, new MenuClickListener(this, 9));
    exportButton.setId(R.id.export_csv);
    contentLayout.addView(
        exportButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
  }

  public final void showPrivacyScreen() {
    showScreen("Privacy");
    addSectionTitle("Processed on your phone");
    addBodyText(
        "Live screen images are processed on this device. No screen recording or screenshots are saved by Ride Companion. No screenshots, recordings or full OCR transcripts are uploaded. The app uses no GPS. Account and structured-data sync use an encrypted internet connection to Supabase.");
    addSectionTitle("Your offer history");
    addBodyText(
        "Extracted fare, travel estimates, displayed pickup and destination text, recommendations and the applied market rules are saved locally first. New observations sync to your signed-in account, including displayed location text. Earlier local records remain on this device and can be exported as CSV. CSV export remains available. Other accounts cannot read your records.");
    addBodyText(
        "Stop monitoring to end screen access. Android's screen-sharing indicator and controls are separate from Ride Companion.");
  }

  /**
   * Shows the signed-in email and the last status message from AccessManager.
   * subscriptionDetailText stays null here, so updateSubscriptionStatus makes no change on this
   * screen.
   */
  public final void showAccountScreen() {
    showScreen("Account");
    LinearLayout header = LayoutFactory.createRow(this);
    ImageView avatar = new ImageView(this);
    avatar.setImageDrawable(getDrawable(R.drawable.ic_person).mutate());
    avatar.setPadding(LayoutFactory.dp(this, 13), LayoutFactory.dp(this, 13), LayoutFactory.dp(this, 13), LayoutFactory.dp(this, 13));
    avatar.setBackground(LayoutFactory.roundedBackground(this, 0xFFE6E8D8, 28));
    LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(LayoutFactory.dp(this, 56), LayoutFactory.dp(this, 56));
    avatarParams.setMarginEnd(LayoutFactory.dp(this, 14));
    header.addView(avatar, avatarParams);
    LinearLayout identity = LayoutFactory.createColumn(this);
    identity.addView(ViewFactory.createTextView(this, "Your account", 19, 0xFF34382A, true));
    LayoutFactory.addSpacer(identity, 4);
    JSONObject session = AccountSession.readSession(this);
    // With no session the email is blank; with a session this reads the "user" object.
    identity.addView(ViewFactory.createTextView(this, session == null ? "" : session.optJSONObject("user").optString("email", ""), 14, 0xFF686B5D, false));
    header.addView(identity, LayoutFactory.defaultParams());
    contentLayout.addView(header);
    LayoutFactory.addSpacer(contentLayout, 22);
    LinearLayout subscription = ViewFactory.createColumn(this);
    subscription.addView(ViewFactory.createTextView(this, "Uber passenger", 19, 0xFF34382A, true));
    LayoutFactory.addSpacer(subscription, 7);
    subscriptionStatusText = ViewFactory.createTextView(this, AccessManager.statusMessage, 14, 0xFF686B5D, false);
    subscriptionStatusText.setId(R.id.subscription_status); subscription.addView(subscriptionStatusText);
    LayoutFactory.addSpacer(subscription, 14);
    View viewPlan = ViewFactory.createButton(this, "View subscription", 0xFF48583A, true, new MainClickListener(this, 21)); viewPlan.setId(R.id.account_view_subscription); subscription.addView(viewPlan, new LinearLayout.LayoutParams(-1, -2));
    contentLayout.addView(subscription);
    addSectionHeader("YOUR DATA");
    addMenuRow("Data & CSV export", "", "Your offers, your records", R.id.account_data, R.drawable.ic_history, new MainClickListener(this, 22));

    addSectionHeader("INVITE");
    addMenuRow("Invite a friend", "", "Share the GigWisely Android download", R.id.invite_friend, R.drawable.ic_account, new MainClickListener(this, 23));

    addSectionHeader("PREFERENCES");
    addMenuRow("Display settings", "", null, R.id.display_settings, R.drawable.ic_display, new MainClickListener(this, 24));
    addMenuRow("Permissions & monitoring", "", null, R.id.permissions_monitoring, R.drawable.ic_notifications, new MainClickListener(this, 25));
    addMenuRow("Help & information", "", null, R.id.help_information, R.drawable.ic_info, new MainClickListener(this, 26));

    addSectionHeader("CONNECTION & ADVANCED");
    addMenuRow("Sync & connection", "", null, R.id.account_sync, R.drawable.ic_sync, new MainClickListener(this, 27));
    addMenuRow("Diagnostics", "", null, R.id.diagnostics, R.drawable.ic_sync, new MainClickListener(this, 28));
    LayoutFactory.addSpacer(contentLayout, 20);
    View signOut = ViewFactory.createButton(this, "Sign out", 0xFFBE2340, false, new MainClickListener(this, 29));
    signOut.setId(R.id.sign_out);
    contentLayout.addView(signOut, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    LayoutFactory.addSpacer(contentLayout, 14);
    try {
      String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
      contentLayout.addView(ViewFactory.createTextView(this, "GigWisely · " + version, 12, 0xFF686B5D, false));
    } catch (Exception ignored) {}
  }

  /**
   * Shows the account email, the current sync status from SyncManager and buttons to sync,
   * re-authenticate or sign out, each handled by a MainClickListener.
   */
  public final void showAccountSyncScreen() {
    showScreen("Account & sync");
    contentLayout.addView(createSecondaryButton("Subscription & free trial", new MainClickListener(this, 17)));
    JSONObject session = AccountSession.readSession(this);
    addSectionTitle(session == null ? "" : session.optJSONObject("user").optString("email", ""));
    addBodyText(
        "New offer details sync privately to your account. Screenshots and full OCR text are never uploaded. CSV export works offline. Monitoring follows your verified trial or subscription access.");
    accountStatusText =
        ViewFactory.createTextView(this, SyncManager.syncStatus, 15, 0xFF686B5D, false);
    contentLayout.addView(accountStatusText);
    LayoutFactory.addSpacer(contentLayout, 12);
    View sync = createSecondaryButton("Sync now", new MainClickListener(this, 18));
    sync.setId(R.id.sync_now);
    contentLayout.addView(sync);
    addBodyText(
        "CSV export is available under Account → Data & CSV export. Existing on-device records are retained.");
    LayoutFactory.addSpacer(contentLayout, 12);
    contentLayout.addView(createSecondaryButton("Sign in again", new MainClickListener(this, 19)));
    View signOut = createSecondaryButton("Sign out", new MainClickListener(this, 20));
    signOut.setId(R.id.sign_out);
    contentLayout.addView(signOut);
  }

  /**
   * value must not be null because isEmpty is called on it, and an empty value adds no value text.
   * A null or empty description and an icon or id of 0 are left out. The row is returned so
   * callers can change it, and a 1 dp separator follows it in contentLayout, not inside the row.
   */
  public final LinearLayout addMenuRow(
      String title,
      String value,
      String description,
      int id,
      int icon,
      View.OnClickListener action) {
    LinearLayout row = LayoutFactory.createRow(this);
    if (id != 0) row.setId(id);
    row.setMinimumHeight(LayoutFactory.dp(this, 68));
    row.setPadding(0, LayoutFactory.dp(this, 14), 0, LayoutFactory.dp(this, 14));
    if (icon != 0) {
      ImageView image = new ImageView(this);
      image.setImageDrawable(getDrawable(icon).mutate());
      image.setColorFilter(0xFF48583A);
      image.setPadding(LayoutFactory.dp(this, 10), LayoutFactory.dp(this, 10),
          LayoutFactory.dp(this, 10), LayoutFactory.dp(this, 10));
      image.setBackground(LayoutFactory.roundedBackground(this, 0xFFE6E8D8, 14));
      LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
          LayoutFactory.dp(this, 42), LayoutFactory.dp(this, 42));
      imageParams.setMarginEnd(LayoutFactory.dp(this, 14));
      row.addView(image, imageParams);
      image.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }
    LinearLayout text = LayoutFactory.createColumn(this);
    text.addView(ViewFactory.createTextView(this, title, 16, 0xFF34382A, true));
    if (description != null && !description.isEmpty()) {
      LayoutFactory.addSpacer(text, 3);
      text.addView(ViewFactory.createTextView(this, description, 12, 0xFF686B5D, false));
    }
    row.addView(text, LayoutFactory.defaultParams());
    if (!value.isEmpty()) {
      TextView valueView = ViewFactory.createTextView(this, value, 15, 0xFF48583A, true);
      valueView.setPadding(LayoutFactory.dp(this, 8), 0, LayoutFactory.dp(this, 8), 0);
      row.addView(valueView);
    }
    TextView chevron = ViewFactory.createTextView(this, "›", 24, 0xFF686B5D, false);
    chevron.setPadding(LayoutFactory.dp(this, 8), 0, 0, 0);
    chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    row.addView(chevron);
    row.setBackground(
        new RippleDrawable(
            ColorStateList.valueOf(0x1648583A),
            null,
            LayoutFactory.roundedBackground(this, Color.WHITE, 0)));
    row.setFocusable(true);
    row.setOnClickListener(action);
    contentLayout.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    View separator = new View(this);
    separator.setBackgroundColor(0xFFDDDCCF);
    contentLayout.addView(separator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LayoutFactory.dp(this, 1)));
    return row;
  }

  /**
   * Small spaced label used to group rows, with 20 dp of space above and 6 below.
   */
  public final void addSectionHeader(String label) {
    LayoutFactory.addSpacer(contentLayout, 20);
    TextView title = ViewFactory.createTextView(this, label, 12, 0xFF48583A, true);
    title.setLetterSpacing(0.04f);
    contentLayout.addView(title);
    LayoutFactory.addSpacer(contentLayout, 6);
  }

  public final void addSectionTitle(String label) {
    LayoutFactory.addSpacer(contentLayout, 12);
    contentLayout.addView(ViewFactory.createTextView(this, label, 20, 0xFF34382A, true));
    LayoutFactory.addSpacer(contentLayout, 12);
  }

  /**
   * Save gets a null listener at build time; DialogShowListener receives the dialog, the callback
   * and the input once the dialog is shown, which is when its buttons exist.
   */
  public final void showTextInputDialog(
      String title, String value, Consumer save) {
    EditText input =
        ViewFactory.createEditText(
            this, value, "e.g., Washington, D.C.", InputType.TYPE_CLASS_TEXT);
    input.setSingleLine(true);
    input.setId(R.id.text_input_field);
    AlertDialog inputDialog =
        new AlertDialog.Builder(this)
            .setTitle(title)
            .setView(input)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Save", null)
            .create();
    inputDialog.setOnShowListener(
        new DialogShowListener(1, inputDialog, this, save, input));
    inputDialog.show();
  }

  /**
   * Refused while monitoring. The one-element array holds the checked index: it starts at the
   * active profile's position, or 0 if none matches, and is shared by the choice listener and the
   * show listener so the latest pick is read when the user confirms.
   */
  public final void showStrategyPicker() {
    if (CaptureService.running) {
      Toast.makeText(this, "Stop monitoring before changing strategy.", Toast.LENGTH_LONG)
          .show();
      return;
    }
    ArrayList<MarketProfile> profiles = ProfileStore.listProfiles(this);
    MarketProfile active = ProfileStore.getActiveProfile(this);
    String[] labels = new String[profiles.size()];
    final int[] selected = {0};
    for (int index = 0; index < profiles.size(); index++) {
      labels[index] = profiles.get(index).profileName;
      if (profiles.get(index).profileId.equals(active.profileId)) {
        selected[0] = index;
      }
    }
    AlertDialog strategyDialog =
        new AlertDialog.Builder(this)
            .setTitle("Select strategy")
            .setSingleChoiceItems(labels, selected[0], new ActionClickListener(3, selected))
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Use this strategy", null)
            .create();
    strategyDialog.setOnShowListener(
        new DialogShowListener(0, strategyDialog, this, profiles, selected));
    strategyDialog.show();
  }

  public final Button createSecondaryButton(String label, View.OnClickListener action) {
    return ViewFactory.createButton(this, label, 0xFF48583A, false, action);
  }

  public final void addBodyText(String contentText) {
    TextView t = ViewFactory.createTextView(this, contentText, 16, 0xFF34382A, false);
    t.setLineSpacing(LayoutFactory.dp(this, 3), 1f);
    contentLayout.addView(t);
    LayoutFactory.addSpacer(contentLayout, 12);
  }

  /**
   * Refused while monitoring; otherwise the checkout task runs on AccessManager's executor with
   * the interval and user id, and reports back through a ResultCallback of kind 4.
   */
  public final void openCheckout(final String interval) {
    if (CaptureService.running) {
      Toast.makeText(this, "Stop monitoring before opening billing.", Toast.LENGTH_LONG).show();
      return;
    }
    final ResultCallback callback = new ResultCallback(4, this);
    AccessManager.executor.execute(new CheckoutTask(this, interval, AccountSession.getUserId(this), callback));
  }

  /**
   * Works only while the Subscription screen is showing, because only that screen sets
   * subscriptionDetailText and the two buttons. kind and allowed pick the label: paid and allowed
   * is "Active", trial and allowed is "Trial", not_started is "Free trial", trial without access
   * is "Trial ended", and anything else is "Check access".
   */
  public final void updateSubscriptionStatus() {
    if (subscriptionDetailText == null) return;
    JSONObject status = AccessManager.getAccessStatus();
    String kind = status.optString("kind");
    boolean paid = kind.equals("paid") && status.optBoolean("allowed");
    boolean trial = kind.equals("trial") && status.optBoolean("allowed");
    subscriptionStatusText.setText(
        paid ? "Active" :
        trial ? "Trial" :
        kind.equals("not_started") ? "Free trial" :
        kind.equals("trial") ? "Trial ended" : "Check access");
    String detail;
    if (paid) {
      detail = "Monthly subscription" + (status.optBoolean("cancelAtPeriodEnd") ? " · Cancels at period end" : "");
    } else if (trial) {
      // Days are rounded up by adding 86,399 before dividing by 86,400: 90,000 seconds give 2
      // days, 86,400 give 1, and 0 or less give 0 after Math.max.
      detail = Math.max(0, status.optInt("remaining")) + " of 50 recommendations remaining\n"
          + Math.max(0, (status.optLong("secondsLeft") + 86_399L) / 86_400L)
          + " days remaining";
    } else if (kind.equals("not_started")) {
      detail = "50 recommendations · 7 days\nStarts when you begin monitoring";
    } else if (kind.equals("trial")) {
      detail = "Subscribe to continue recommendations";
    } else {
      detail = "Connect and refresh to verify your plan.";
    }
    // paidUntil is read for paid plans and expiresAt for all others. A missing or unparsable
    // value, such as an empty string, throws inside the try and leaves the date line off.
    String period = status.optString(paid ? "paidUntil" : "expiresAt");
    String formatted = "";
    try {
      formatted = DateFormat.getDateInstance(DateFormat.MEDIUM)
          .format(Date.from(OffsetDateTime.parse(period).toInstant()));
    } catch (RuntimeException ignored) {}
    if (!formatted.isEmpty()) {
      detail += "\n" + (paid
          ? (status.optBoolean("cancelAtPeriodEnd") ? "Access ends: " : "Current period ends: ")
          : "Trial ends: ") + formatted;
    }
    subscriptionDetailText.setText(detail);
    // Subscribe is hidden when the status has no kind or the plan is paid; Manage is shown only
    // for a paid plan.
    subscribeButton.setVisibility(kind.isEmpty() || paid ? View.GONE : View.VISIBLE);
    manageSubscriptionButton.setVisibility(paid ? View.VISIBLE : View.GONE);
  }

  /**
   * One-line summary for the home card. For a trial, remaining is shown as stored, with no
   * clamping, and days are rounded up as in updateSubscriptionStatus; an unknown or empty kind,
   * and not_started, get the free-trial offer text.
   */
  public static String subscriptionSummary() {
    JSONObject status = AccessManager.getAccessStatus();
    String kind = status.optString("kind");
    if (kind.equals("trial")) {
      return status.optInt("remaining") + " offers left · "
          + Math.max(0, (status.optLong("secondsLeft") + 86_399L) / 86_400L) + " days left";
    }
    if (kind.equals("paid")) {
      return status.optBoolean("testMode") ? "Test subscription · Uber passenger" : "Uber passenger subscription active";
    }
    return "50-offer free trial · 7 days";
  }

  /**
   * Builds placeholder views, fills them at once from the cached access status, then asks
   * AccessManager to check access again, giving a ResultCallback of kind 0 for the reply.
   */
  public final void showSubscriptionScreen() {
    showScreen("Subscription");
    LinearLayout card = ViewFactory.createColumn(this);
    subscriptionStatusText = ViewFactory.createTextView(this, "Checking access…", 24, 0xFF34382A, true);
    subscriptionStatusText.setId(R.id.subscription_status); card.addView(subscriptionStatusText);
    LayoutFactory.addSpacer(card, 10);
    subscriptionDetailText = ViewFactory.createTextView(this, "", 16, 0xFF686B5D, false);
    subscriptionDetailText.setId(R.id.subscription_detail); card.addView(subscriptionDetailText);
    LayoutFactory.addSpacer(card, 20);
    subscribeButton = ViewFactory.createButton(this, "Subscribe · $6.99/month", 0xFF48583A, true, new MainClickListener(this, 6)); subscribeButton.setId(R.id.subscribe); card.addView(subscribeButton, new LinearLayout.LayoutParams(-1, -2));
    manageSubscriptionButton = ViewFactory.createButton(this, "Manage subscription", 0xFF48583A, true, new MainClickListener(this, 7)); manageSubscriptionButton.setId(R.id.manage_subscription); card.addView(manageSubscriptionButton, new LinearLayout.LayoutParams(-1, -2)); contentLayout.addView(card); LayoutFactory.addSpacer(contentLayout, 16);
    View refresh = createSecondaryButton("Refresh access", new MainClickListener(this, 8)); refresh.setId(R.id.refresh_access); contentLayout.addView(refresh, new LinearLayout.LayoutParams(-1, -2));
    View disclosure = createSecondaryButton("ⓘ About subscriptions", new MainClickListener(this, 9)); disclosure.setId(R.id.subscription_disclosure); contentLayout.addView(disclosure, new LinearLayout.LayoutParams(-1, -2)); LayoutFactory.addSpacer(contentLayout, 16); contentLayout.addView(ViewFactory.createTextView(this, "STRIPE TEST MODE · No real charges. Use test card details only.", 13, 0xFFBE2340, true));
    updateSubscriptionStatus(); AccessManager.checkAccess(this, false, new ResultCallback(0, this));
  }

  @Override public final void onResume() {
    // The session is checked again each time the activity resumes; isFinishing stops AuthActivity
    // from being started twice when this activity is already ending.
    super.onResume(); if (!AccountSession.hasSession(this)) {
      if (!isFinishing()) { startActivity(new Intent(this, AuthActivity.class)); finish(); }
      return;
    }
    SyncManager.requestSync(this);
    // Removing refreshTask before posting it keeps only one copy queued, no matter how often the
    // activity resumes.
    AccessManager.checkAccess(this, false, new IgnoreResultConsumer()); inForeground = true; handler.removeCallbacks(refreshTask); handler.post(refreshTask);
  }

  /**
   * Saves open rule edits, records the pause time with elapsedRealtime, which wall-clock changes
   * do not affect, and stops the refresh loop until the next resume.
   */
  @Override public final void onPause() { saveOpenEdits(); inForeground = false; pausedAtMillis = SystemClock.elapsedRealtime(); handler.removeCallbacks(refreshTask); super.onPause(); }
  @Override public final void onDestroy() { if (dialog != null) dialog.dismiss(); super.onDestroy(); }
  /**
   * The saved keys are the ones onCreate reads back; edits are saved first so the rebuilt Strategy
   * screen shows them.
   */
  @Override public final void onSaveInstanceState(Bundle state) { saveOpenEdits(); super.onSaveInstanceState(state); state.putString("screen", currentScreen); state.putString("accountParent", accountParent); state.putString("missionParent", missionParent); }

  /**
   * The order of checks matters. Home exits through the default Back behaviour, Account and Our
   * mission return to their recorded parents, other tab screens go home, and all remaining screens
   * go to parentScreenOf; for example, FAQs returns to Info and Diagnostics returns to Account.
   */
  @Override public final void onBackPressed() {
    saveOpenEdits();
    if (currentScreen.equals("GigWisely")) super.onBackPressed();
    else if (currentScreen.equals("Account")) openScreen(accountParent);
    else if (currentScreen.equals("Our mission")) openScreen(missionParent);
    else if (Arrays.asList("GigWisely", "History", "Strategy", "Info").contains(currentScreen)) showHomeScreen();
    else openScreen(parentScreenOf(currentScreen));
  }

  /**
   * Returns the parent label for the back button and for Back. When the recorded parent is the
   * home key it returns "Home", which openScreen treats as home through its default case. Screens
   * not matched here, such as Display or Data, fall back to Account.
   */
  public final String parentScreenOf(String screen) {
    if (screen.equals("Account")) return accountParent.equals("GigWisely") ? "Home" : accountParent;
    if (screen.equals("Our mission")) return missionParent.equals("GigWisely") ? "Home" : missionParent;
    if (screen.equals("Manage strategies")) return "Strategy";
    if (Arrays.asList("Info", "How it works", "FAQs", "Privacy", "About", "Our mission")
        .contains(screen)) return "Info";
    return "Account";
  }

  @Override public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(requestCode, permissions, results);
    // Once the notification permission request returns, granted or not, the flow moves on to
    // asking for screen capture.
    if (requestCode == REQUEST_NOTIFICATIONS) {
      DetectionStats.shared.status = "Waiting for Android screen capture permission";
      startActivityForResult(getSystemService(MediaProjectionManager.class)
          .createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
    }
  }

  @Override public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == REQUEST_MEDIA_PROJECTION) {
      // captureGranted is cleared before the result is checked, so a cancelled or denied request
      // leaves it false. A granted result is not used right away: access is verified first, and
      // ScreenCapturePermissionConsumer receives the result code and intent.
      captureGranted = false;
      if (resultCode == RESULT_OK && data != null) {
        captureGranted = true;
        DetectionStats.shared.status = "Verifying monitoring access…";
        AccessManager.checkAccess(this, true, new ScreenCapturePermissionConsumer(this, resultCode, data));
      } else {
        DetectionStats.shared.status = "Stopped — screen capture not authorized";
      }
    }
    // The chosen document is written as UTF-8 CSV and both the stream and the database are closed
    // by try-with-resources; any failure, including a null stream, is reported in a toast with its
    // message.
    if (requestCode == REQUEST_EXPORT_CSV && resultCode == RESULT_OK && data != null) {
      try (OutputStream out = getContentResolver().openOutputStream(data.getData());
          OfferDatabase database = new OfferDatabase(this)) {
        out.write(database.exportCsv().getBytes(StandardCharsets.UTF_8));
        Toast.makeText(this, "Exported", Toast.LENGTH_SHORT).show();
      } catch (Exception error) {
        Toast.makeText(this, "Export failed: " + error.getMessage(), Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Shows the exception message in a long toast.
   */
  public final void showError(RuntimeException error) {
    Toast.makeText(this, error.getMessage(), Toast.LENGTH_LONG).show();
  }
}
