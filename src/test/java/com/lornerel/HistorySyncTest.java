/*
 * Robolectric tests of offer history, CSV export and cloud sync, driven through MainActivity, the
 * record writer and SyncJobService against the backend TestHost serves. Offers are parsed, scored
 * and written with record(), and idle() waits out any running sync before draining the main
 * looper. Every test signs in a fresh account first. Sync state is kept in static SyncManager
 * fields, so reset() restores them before each test. A sync job is started by hand through
 * runJob(), which builds JobParameters by reflection and checks that the job reports itself
 * finished.
 */
package com.lornerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import app.offers.*;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import network.MessageFormatter;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HistorySyncTest {
  /**
   * Two offer screens as OCR text, one line per field. The second has a quoted bar name and commas
   * in the pickup address, and its cities (Capital City, Ogdenville) differ from the first's
   * (Springfield, Shelbyville), which the search and export checks rely on.
   */
  static final String[] OFFERS = {
    "UberX Exclusive\n$14.50\n★ 4.92\n5 mins (1.2 mi)\n123 Main St, Springfield, IL 62701\n20 mins (8.4 mi)\n45 Airport Rd, Shelbyville, IL 62565\nAccept",
    "UberXL Exclusive\n$22.10\n★ 4.80\n8 mins (2.5 mi)\n\"The Loft\" Bar, 9 Oak Ave, Capital City, IL 62701\n35 mins (15.0 mi)\nAirport Terminal 2, Ogdenville, IL 62702\nAccept",
  };
  final Context app = RuntimeEnvironment.getApplication();

  @Before
  public void reset() throws Exception {
    // Turns off upload rate limiting, which rateLimitKeepsOffersLocalAndDelaysTheJob switches on
    // and which would otherwise carry into later tests.
    TestHost.start().rateLimitSync = false;
    TestHost.signOutStatics();
    // These SyncManager fields are static and outlive each test, so the owner and status text are
    // put back to their starting values.
    SyncManager.rateLimitedOwner = "";
    SyncManager.syncStatus = "Waiting to sync";
  }

  /** Scores parsed offer texts with the active strategy and writes them as the capture path does. */
  void record(String... texts) throws Exception {
    // A CaptureService is built but never started; it only serves as the context for the writer
    // host.
    ScoreLogHost host = new ScoreLogHost(Robolectric.buildService(CaptureService.class).get());
    for (String text : texts) {
      TripDetails trip = (TripDetails) OfferParser.parseOffer(text).data;
      OfferDraft draft = new OfferDraft();
      draft.trip = trip;
      // The scoring inputs are taken from the parsed trip, and the rules come from the active
      // profile's passenger settings, as they would during live capture.
      OfferParser.scoreOffer(draft, trip.pay, trip.hourly.add(trip.distance), BigDecimal.valueOf(trip.stops + trip.duration),
          trip.riderRating, ProfileStore.getActiveProfile(app).passengerRules);
      // Each write runs in a BackgroundTask on the host's executor, so nothing is in the database
      // until the wait below ends.
      host.executor.execute(new BackgroundTask(3, new RideRecordWriter(host, draft, 120)));
    }
    // The host is closed first, then the test waits up to 10 seconds for the queued writes, so
    // later database reads see every recorded offer.
    host.close();
    host.executor.awaitTermination(10, TimeUnit.SECONDS);
  }

  static void idle() throws Exception {
    // Polls every 25 ms for at most 400 rounds (10 seconds) while a background sync is running,
    // then runs whatever that sync posted to the main thread.
    for (int i = 0; i < 400 && SyncManager.syncRunning.get(); i++) Thread.sleep(25);
    shadowOf(Looper.getMainLooper()).idle();
  }

  MainActivity open(int tab) throws Exception {
    // Launching the activity can start a sync, so the test idles before and after the tab click to
    // let it finish.
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    idle();
    main.findViewById(tab).performClick();
    idle();
    return main;
  }

  /** The texts of every history card the adapter gives, visible or not. */
  static List<String> cards(MainActivity main) {
    List<String> texts = new java.util.ArrayList<>();
    // getView is asked for every position, so cards outside the visible area are included.
    for (int i = 0; i < main.historyAdapter.getCount(); i++)
      texts.addAll(TestHost.texts(main.historyAdapter.getView(i, null, main.historyList)));
    return texts;
  }

  JSONArray cloudOffers(JSONObject session) throws Exception {
    // Reads the first 100 offers stored in the cloud for this session's access token and parses
    // the reply as a JSON array.
    return new JSONArray(MessageFormatter.request("GET", "/rest/v1/offers?limit=100&offset=0", session.getString("access_token"), null));
  }

  /** The sync job as the system starts it. */
  SyncJobService runJob() throws Exception {
    // JobParameters has no public constructor, so the first declared one is called by reflection.
    Object[] args = new Object[JobParameters.class.getConstructors()[0].getParameterCount()];
    Class<?>[] types = JobParameters.class.getConstructors()[0].getParameterTypes();
    // Every int argument is 8431, the id the scheduled sync job carries (see
    // syncUploadsAndFreshInstallRestores), booleans are false and all other arguments are null.
    for (int i = 0; i < args.length; i++) args[i] = types[i] == int.class ? 8431 : types[i] == boolean.class ? false : null;
    SyncJobService job = Robolectric.buildService(SyncJobService.class).create().get();
    // onStartJob must return true, meaning the work carries on in the background until the job
    // calls jobFinished.
    assertTrue(job.onStartJob((JobParameters) JobParameters.class.getConstructors()[0].newInstance(args)));
    idle();
    // After idle() the job must have reported itself finished; whether it asked to be rescheduled
    // is left to the callers.
    assertTrue(shadowOf(job).getIsJobFinished());
    return job;
  }

  @Test
  public void historyFiltersByDateAndSearchesPlaces() throws Exception {
    // A new account per test, so offers from other tests never appear in this history.
    TestHost.signIn(app, "history@example.com");
    idle();
    record(OFFERS);
    try (OfferDatabase db = new OfferDatabase(app)) {
      List<JSONObject> now = db.recentOffers();
      long day = 86_400_000L;
      // Copies of the two recorded offers are imported under new ids, dated 3 and 10 days ago,
      // which gives four offers spread across the date choices.
      db.importCloudObservation(UUID.randomUUID().toString(), now.get(0).put("timestamp", System.currentTimeMillis() - 3 * day));
      db.importCloudObservation(UUID.randomUUID().toString(), now.get(1).put("timestamp", System.currentTimeMillis() - 10 * day));
    }
    MainActivity main = open(R.id.tab_history);
    // The four offers are the two just recorded plus the two dated copies.
    assertEquals("4 recent offers", main.historyCountText.getText().toString());
    Spinner dates = main.findViewById(R.id.history_date_filter);
    // Choice 1 keeps only the two offers recorded today. Choice 2 also takes in the 3-day-old
    // copy, but not the 10-day-old one.
    dates.setSelection(1);
    idle();
    assertEquals(2, main.filteredOffers.size());
    dates.setSelection(2);
    idle();
    assertEquals(3, main.filteredOffers.size());
    EditText search = main.findViewById(R.id.history_search);
    // Surrounding spaces and letter case are ignored. With date choice 2 still set, the Ogdenville
    // offer and its dated copy both match.
    search.setText("  OGDENVILLE ");
    assertEquals("2 recent offers", main.historyCountText.getText().toString());
    assertTrue(cards(main).contains("Capital City → Ogdenville"));
    search.setText("shelbyville");
    // With date choice 0 no offer is excluded by date, so both Shelbyville offers match: today's
    // and its 10-day-old copy.
    dates.setSelection(0);
    idle();
    assertEquals(2, main.filteredOffers.size());
    search.setText("Chicago");
    idle();
    // When nothing matches, the adapter shows a single placeholder card in place of an empty list.
    assertTrue(cards(main).contains("No matching offers"));
  }

  @Test
  public void exportCsvQuotesEveryCell() throws Exception {
    TestHost.signIn(app, "export@example.com");
    idle();
    record(OFFERS);
    MainActivity main = open(R.id.tab_home);
    // Export is started from the Data screen; its button opens a system document picker and waits
    // for the result.
    main.showDataScreen();
    main.findViewById(R.id.export_csv).performClick();
    Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
    File file = new File(app.getCacheDir(), "offers.csv");
    // The picker's result is faked with a file in the cache directory, and the activity writes the
    // CSV to that address.
    shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    assertEquals("Exported", ShadowToast.getTextOfLatestToast());
    List<String> lines = Files.readAllLines(file.toPath());
    // One header line plus one row for each of the two recorded offers.
    assertEquals(3, lines.size());
    assertTrue(lines.get(0).startsWith("timestamp,rideType,offerType,fare,pickupMiles,pickupMinutes,tripMiles,tripMinutes,totalMiles,totalMinutes,"));
    // The header is unquoted, so splitting it on commas gives the column count.
    int columns = lines.get(0).split(",").length;
    // Splitting a row on each quoted cell (a doubled quote counts as part of the cell) leaves one
    // more piece than there are cells. For example, "a","b" splits into "", "," and "", which
    // gives 3 − 1 = 2 cells. The check passes only if every cell is quoted and commas inside a
    // cell do not split it.
    for (String row : lines.subList(1, 3)) assertEquals(columns, row.split("\"(?:[^\"]|\"\")*\"", -1).length - 1);
    // Oldest first; minutes and miles in their own columns; quotes doubled; commas stay in the cell.
    assertTrue(lines.get(1).contains(",\"UberX\",\"Exclusive\",\"14.50\",\"1.2\",\"5\",\"8.4\",\"20\",\"9.6\",\"25\",\"4.92\","));
    assertTrue(lines.get(2).contains(",\"\"\"The Loft\"\" Bar, 9 Oak Ave, Capital City, IL 62701\",\"Airport Terminal 2, Ogdenville, IL 62702\",\"Capital City\",\"Ogdenville\","));
    assertTrue(lines.get(2).contains(",\"passenger_pickup\",\"\",\"passenger-total-travel\","));
  }

  @Test
  public void syncUploadsAndFreshInstallRestores() throws Exception {
    JSONObject session = TestHost.signIn(app, "sync@example.com");
    idle();
    record(OFFERS);
    // Recording the offers has already left a pending sync job with id 8431.
    assertEquals(8431, app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0).getId());
    MainActivity main = open(R.id.tab_home);
    main.showAccountSyncScreen();
    main.findViewById(R.id.sync_now).performClick();
    idle();
    // After the sync finishes, the main looper is advanced one second more so the status text on
    // the screen catches up.
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    assertTrue(TestHost.texts(main.contentLayout).contains("Synced. New offers are backed up automatically."));
    assertEquals(2, cloudOffers(session).length());
    main.finish();

    // A fresh install: no database, preferences or session; then the same account signs in.
    app.deleteDatabase("offers.db");
    // Each preferences file is emptied through the API, using its file name without ".xml" as the
    // preferences name, so nothing is left over from the first install.
    for (String name : new File(app.getApplicationInfo().dataDir, "shared_prefs").list())
      app.getSharedPreferences(name.replace(".xml", ""), 0).edit().clear().commit();
    AccountSession.sessionFile(app).delete();
    TestHost.signOutStatics();
    // A fresh access token is fetched through the password grant and passed to the account
    // switcher, as a new sign-in would do.
    AccountSwitcher.switchAccount(app, new JSONObject(MessageFormatter.request("POST", "/auth/v1/token?grant_type=password",
        null, new JSONObject().put("email", "sync@example.com").put("password", "secret123"))));
    idle();
    main = open(R.id.tab_history);
    List<String> texts = cards(main);
    // Both offers come back from the cloud into the new local database and show as history cards.
    assertEquals(2, main.offers.size());
    assertTrue(texts.contains("Springfield → Shelbyville") && texts.contains("$22.10"));

    SyncJobService job = runJob();
    // A successful run does not ask the system to reschedule the job.
    assertEquals(false, shadowOf(job).getIsRescheduleNeeded());
    // The restored offers are not uploaded again: the cloud still holds two, and so does the local
    // database.
    assertEquals(2, cloudOffers(session).length());
    try (OfferDatabase db = new OfferDatabase(app)) { assertEquals(2, db.recentOffers().size()); }
  }

  @Test
  public void rateLimitKeepsOffersLocalAndDelaysTheJob() throws Exception {
    JSONObject session = TestHost.signIn(app, "limited@example.com");
    idle();
    // From here the backend refuses uploads with its rate-limit answer.
    TestHost.backend.rateLimitSync = true;
    record(OFFERS[0]);
    SyncManager.requestSync(app);
    idle();
    // The user sees the allowance message, and the recorded offer stays local with nothing sent to
    // the cloud.
    assertTrue(SyncManager.syncStatus.startsWith("Upload allowance reached."));
    assertEquals(0, cloudOffers(session).length());
    // The pending job's minimum delay is more than 590,000 ms (just under ten minutes), so the
    // next try waits out the limit.
    assertTrue(app.getSystemService(JobScheduler.class).getPendingJob(8431).getMinLatencyMillis() > 590_000L);
  }

  @Test
  public void revokedSessionAsksToSignInAndJobRetries() throws Exception {
    JSONObject session = TestHost.signIn(app, "revoked@example.com");
    idle();
    // The session is logged out on the server only. The app still holds the token, and the next
    // request with it fails.
    MessageFormatter.request("POST", "/auth/v1/logout?scope=local", session.getString("access_token"), null);
    SyncJobService job = runJob();
    assertEquals("Sign in again to resume sync", SyncManager.syncStatus);
    // Unlike a finished sync, a failed one asks the system to run the job again.
    assertTrue(shadowOf(job).getIsRescheduleNeeded());
  }
}
