/*
 * Tests the offer path of CaptureService without a screen capture. setUp builds the handlers,
 * recognizer, logger and profile that onStartCommand would set up. Frames come in two ways:
 * rendered bitmaps pass through OCR via analyzeFrame, while raw text goes straight to handleOffer.
 * Scoring then produces a draft, the floating card and a history record. Access answers come from
 * the test's own handler on the access route; without it the backend answers unpaid. waitFor
 * advances the main looper while background threads finish.
 */
package com.lornerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import app.ocr.ResultHandler;
import app.offers.*;
import app.text.FrameSource;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Job 7: frames handed to CaptureService's frame path, OCR, scoring, access, card, history. */
@RunWith(RobolectricTestRunner.class)
public class OfferScoringTest {
  static final String ACCESS = "/rest/v1/rpc/gw_offer_access";
  /**
   * Created afresh in setUp and destroyed in tearDown, so each test starts with empty stats and no
   * card.
   */
  CaptureService service;

  @Before
  public void setUp() throws Exception {
    TestHost.signOutStatics();
    AccessManager.reset();
    // The nanoTime suffix gives each test a new account, so history and trial counts start empty.
    TestHost.signIn(RuntimeEnvironment.getApplication(), "offers" + System.nanoTime() + "@example.com");
    // What onStartCommand sets up, without a MediaProjection.
    service = Robolectric.buildService(CaptureService.class).create().get();
    service.mainHandler = new Handler(Looper.getMainLooper());
    // Recognition runs on its own HandlerThread, and results are posted back to the main looper.
    service.handlerThread = new HandlerThread("recognition");
    service.handlerThread.start();
    service.recognitionHandler = new Handler(service.handlerThread.getLooper());
    service.statusLogger = new OverlayNotifier(service);
    service.historyLog = new ScoreLogHost(service);
    service.activeProfile = ProfileStore.getActiveProfile(service);
    OcrHelper.appContext = service.getApplicationContext();
    AppInitializer.initialize();
    // The recognizer is built over the initialized OCR instance. The arguments 4 and 0 are passed
    // unchanged to ResultHandler and RecognitionExecutor.
    service.recognizer = new ResultHandler(4, AppInitializer.instance, new RecognitionExecutor(service, 0));
    // Both the instance flag and the static running flag are set, as after a successful start.
    service.active = CaptureService.running = true;
    service.stats.latencies.clear();
    // The stats object may outlive a single test, so its counters and last draft are reset.
    service.stats.ocrAttempts = service.stats.ocrSuccesses = service.stats.incompleteFrames = 0;
    service.stats.latestDraft = null;
  }

  @After
  public void tearDown() throws Exception {
    // Removes any paid handler before the service is destroyed, so later tests see the default
    // answer.
    TestHost.start().handle(ACCESS, null);
    service.onDestroy();
    AccessManager.reset();
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void framesGiveCardsRecordsAndDiagnostics() throws Exception {
    answerPaid();
    analyzeTwice("UberX  Exclusive", "$18.75", "\u2605 4.92  Verified", "8 mins (2.1 mi)",
        "123 Main St, Springfield", "24 mins (9.8 mi)", "Airport Rd, Shelbyville", "Accept");
    // The card shows total miles 2.1 + 9.8 = 11.9 and time 8 + 24 = 32 minutes. Pay per mile is
    // 18.75 / 11.9 ≈ 1.576, shown as $1.58.
    assertEquals(List.of("ACCEPT", "RideScore", "1.24", "$/MILE", "$1.58", "TOTAL MILES", "11.9 mi",
        "TOTAL TIME", "32 min"), card());
    analyzeTwice("UberXL  Exclusive", "$7.25", "4.65", "6 mins (1.9 mi)", "9 Oak Ave, Springfield",
        "18 mins (7.4 mi)", "Pine Rd, Capital City", "Accept");
    // Only the label, score and warning positions of the second card are compared (indexes 0, 2
    // and 9).
    assertEquals(List.of("REJECT", "0.62", "! Below hourly minimum"), List.of(card().get(0), card().get(2), card().get(9)));
    waitFor(() -> records().size() == 2);
    // recentOffers lists the newest first, so index 0 is the $7.25 offer.
    JSONObject record = records().get(0);
    // Totals are miles and minutes of pickup plus trip.
    assertEquals("7.25 9.3 24 REJECT 4.65 Capital City Default strategy", String.join(" ", record.getString("fare"),
        record.getString("totalMiles"), record.getString("totalMinutes"), record.getString("recommendation"),
        record.getString("riderRating"), record.getString("destinationCity"), record.getString("profileName")));
    try (OfferDatabase history = new OfferDatabase(service)) {
      // Both records are still waiting to be uploaded.
      assertEquals(2, history.pendingObservations().size());
    }
    String diagnostics = service.stats.summary();
    // The last draft's line reads 7.25 / 24 × 60 = 18.125, shown as $18.13 an hour, and 7.25 / 9.3
    // ≈ 0.78 per mile.
    assertTrue(diagnostics, diagnostics.contains("Recommendations: 2\n") && diagnostics.contains("OCR success rate: 100.0%")
        && diagnostics.endsWith("REJECT — 0.62\n$18.13/hr • $0.78/mi\n⚠ Below hourly minimum\nSpringfield  →  Capital City"));
    // A screen without an offer, a second after the last one, clears the card.
    ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
    analyzeTwice("Good evening", "You are online", "Finding trips");
    assertEquals(List.of(), card());
  }

  @Test
  public void unpaidAnswerStopsWithTheAccessMessage() throws Exception {
    // No paid handler is set, so the backend's default answer refuses access after the offer has
    // been read twice.
    for (int pass = 0; pass < 2; pass++) read(offer("20.00", 5, "2.0", 20, "8.0", ""));
    waitFor(() -> shadowOf(service).isStoppedBySelf());
    // The stop status is the same text that describeAccess gives for a "not_started" answer.
    assertEquals(AccessManager.describeAccess(new JSONObject().put("kind", "not_started")), service.stats.status);
    assertEquals(List.of(), card());
    assertNull(service.stats.latestDraft);
  }

  @Test
  public void scoreBands() throws Exception {
    answerPaid();
    // All five offers have the same time and distance except the 9.50 one. For the others, the
    // score is fare / 12.50: 20.00 gives 1.60, 12.00 gives 0.96 and 11.00 gives 0.88. This places
    // 1.00 in ACCEPT, 0.95 and 0.96 in BORDERLINE and 0.88 in REJECT.
    assertScore(offer("20.00", 5, "2.0", 20, "8.0", ""), "ACCEPT", "1.60");
    assertScore(offer("12.50", 5, "2.0", 20, "8.0", ""), "ACCEPT", "1.00");
    assertScore(offer("12.00", 5, "2.0", 20, "8.0", ""), "BORDERLINE", "0.96");
    assertScore(offer("9.50", 4, "2.0", 16, "6.0", ""), "BORDERLINE", "0.95");
    assertScore(offer("11.00", 5, "2.0", 20, "8.0", ""), "REJECT", "0.88");
  }

  @Test
  public void safeguardsAndMinimumFare() throws Exception {
    answerPaid();
    // The test changes the active profile's rules in place, and each later check sees those
    // changes.
    ScoringStrategy rules = service.activeProfile.passengerRules;
    // $12 over 5 mi and 60 min: score 1.09, $12/hr, $2.40/mi; rider 4.50.
    String slow = offer("12.00", 10, "1.0", 50, "4.0", "\u2605 4.50");
    // With hourlyMode as loaded, being below the hourly minimum only adds a warning and the offer
    // is still accepted.
    assertScore(slow, "ACCEPT", "1.09", "Below hourly minimum");
    rules.hourlyMode = 3;
    assertScore(slow, "REJECT", "1.09", "Below hourly minimum");
    // Each mode is set back to 1 before the next rule is tried, so only one rule changes per
    // check.
    rules.hourlyMode = 1;
    rules.ratingMode = 2;
    assertScore(slow, "ACCEPT", "1.09", "Below rider rating minimum");
    rules.ratingMode = 1;
    rules.minPerMile = new BigDecimal("3");
    // At $2.40 a mile the offer is under the $3 minimum, yet with mileageMode 1 no warning is
    // given. Mode 3 turns it into a rejection.
    assertScore(slow, "ACCEPT", "1.09");
    rules.mileageMode = 3;
    assertScore(slow, "REJECT", "1.09", "Below mileage minimum");
    rules.mileageMode = 1;
    rules.minFare = new BigDecimal("12");
    // A fare equal to the minimum passes, and only a fare below it ($12.01) is rejected.
    assertScore(slow, "ACCEPT", "1.09");
    rules.minFare = new BigDecimal("12.01");
    assertScore(slow, "REJECT", "1.09", "Below minimum fare ($12.01)");
  }

  @Test
  public void cityNamedLikeAStreetTypeIsKept() throws Exception {
    answerPaid();
    // "St." must not be cut off as a street suffix when the destination city is taken from the
    // address.
    assertScore(offer("20.00", 5, "2.0", 20, "8.0", "").replace("Shelbyville", "St. Louis"), "ACCEPT", "1.60");
    waitFor(() -> records().size() == 1);
    assertEquals("St. Louis", records().get(0).getString("destinationCity"));
  }

  static String offer(String fare, int pickupMin, String pickupMi, int tripMin, String tripMi, String rating) {
    // The rating line may be empty, and an offer still parses with a blank line in that place.
    return "UberX Exclusive\n$" + fare + "\n" + rating + "\n" + pickupMin + " mins (" + pickupMi
        + " mi)\n12 Elm St, Springfield\n" + tripMin + " mins (" + tripMi + " mi)\n8 Oak Rd, Shelbyville\nAccept\n";
  }

  void assertScore(String text, String label, String score, String... warnings) throws Exception {
    service.stats.latestDraft = null;
    // Each offer text is read twice before a draft is expected.
    for (int pass = 0; pass < 2; pass++) read(text);
    waitFor(() -> service.stats.latestDraft != null);
    OfferDraft draft = service.stats.latestDraft;
    assertEquals(label + " " + score + " " + List.of(warnings),
        draft.recommendation + " " + card().get(2) + " " + draft.warnings);
    assertEquals(label, card().get(0));
  }

  void read(String text) {
    // An empty FrameSource and the full 720×1440 frame at scale 1 are passed, with the current
    // time as the frame time.
    service.handleOffer(new FrameSource(new ArrayList<>()), text, new Rect(0, 0, 720, 1440), 1f, 720, 1440,
        SystemClock.elapsedRealtime(), false);
  }

  void analyzeTwice(String... lines) throws Exception {
    Bitmap frame = Bitmap.createBitmap(720, 1440, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(frame);
    canvas.drawColor(Color.WHITE);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setTextSize(34);
    // Lines are drawn 60 px apart from y 760, at text size 34 on white.
    for (int i = 0; i < lines.length; i++) canvas.drawText(lines[i], 40, 760 + 60 * i, paint);
    OfferDraft before = service.stats.latestDraft;
    for (int pass = 0; pass < 2; pass++) {
      service.frameBitmap = frame;
      // Frame and analysis start times are set to now, as a fresh capture would set them.
      service.frameTimestamp = service.analysisStartTime = SystemClock.elapsedRealtime();
      CaptureService.analyzeFrame(service);
      // analyzeFrame works in the background, so the next pass waits until the analyzing flag
      // drops.
      waitFor(() -> !service.analyzing);
    }
    // Done when a new draft object appears or, for a frame with no offer, when the card is hidden
    // and the passenger key is cleared.
    waitFor(() -> service.stats.latestDraft != before || !service.offerVisible && service.lastPassengerKey.isEmpty());
  }

  List<JSONObject> records() {
    try (OfferDatabase history = new OfferDatabase(service)) {
      return history.recentOffers();
    }
  }

  List<String> card() {
    WindowManager windows = service.getSystemService(WindowManager.class);
    List<String> texts = new ArrayList<>();
    // The card is an overlay added through the WindowManager, so its texts are read from the
    // shadow's attached views.
    for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) texts.addAll(TestHost.texts(view));
    return texts;
  }

  /** Runs the main looper until the condition holds; background threads do the rest. */
  static void waitFor(BooleanSupplier condition) throws Exception {
    // Fails after 60 seconds, checking every 20 ms and running due main-looper tasks between
    // checks.
    long end = System.currentTimeMillis() + 60_000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(20);
      ShadowLooper.idleMainLooper();
    }
  }

  /** The access route answers paid only through this handler of the test's own. */
  static void answerPaid() throws Exception {
    // No testMode field, unlike the monitoring test's paid answer.
    String reply = "{\"allowed\":true,\"kind\":\"paid\",\"leaseSeconds\":600}";
    TestHost.start().handle(ACCESS, exchange -> {
      byte[] body = reply.getBytes();
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
  }
}
