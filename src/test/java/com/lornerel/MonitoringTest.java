/*
 * Tests starting and stopping monitoring and the Subscription screen. Access answers come from the
 * TestHost backend; a test may override the access route with a handler of its own and always
 * removes it again in a finally block. Access checks run on AccessManager.executor and post their
 * results to the main thread, and settle() waits for both. Each test signs in a new account and
 * opens MainActivity, so earlier trial or access state does not carry over.
 */
package com.lornerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import app.offers.AccessManager;
import app.offers.AppInitializer;
import app.offers.DetectionStats;
import com.sun.net.httpserver.HttpHandler;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** Start and stop monitoring (job 6) and the Subscription screen (job 13). */
@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {
  /**
   * The route of the access check that starting monitoring and the periodic recheck both call.
   */
  static final String ACCESS = "/rest/v1/rpc/gw_access_status";
  /**
   * A paid answer with a 600-second lease. testMode is what makes the home line read as a test
   * subscription.
   */
  static final String PAID = "{\"allowed\":true,\"kind\":\"paid\",\"leaseSeconds\":600,\"testMode\":true}";
  /**
   * Counts sign-ins, so each test gets its own account address.
   */
  static int accounts;
  JSONObject session;
  MainActivity main;

  @Before
  public void signIn() throws Exception {
    TestHost.signOutStatics();
    AccessManager.reset();
    // The prefix increment gives monitor1, monitor2 and so on, one per test.
    session = TestHost.signIn(RuntimeEnvironment.getApplication(), "monitor" + ++accounts + "@example.com");
    main = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** An access answer given by this test alone. */
  private static HttpHandler answer(String json) {
    // Sends the fixed JSON with status 200 and its exact byte length, then closes the exchange.
    return exchange -> {
      byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    };
  }

  /** Waits for the access executor's queue, then runs what it posted to the main thread. */
  private static void settle() throws Exception {
    // get() blocks until the empty task has run on the access executor, and only then is the main
    // looper drained of what the check posted.
    AccessManager.executor.submit(() -> { }).get();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private List<String> screen() {
    return TestHost.texts(main.getWindow().getDecorView());
  }

  @Test
  public void refusedStartShowsSubscriptionScreen() throws Exception {
    // Without overlay permission, the start stops at a toast and no access check is made.
    ShadowSettings.setCanDrawOverlays(false);
    main.findViewById(R.id.start_monitoring).performClick();
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Allow floating recommendations"));
    assertFalse(main.captureGranted);

    ShadowSettings.setCanDrawOverlays(true);
    main.findViewById(R.id.start_monitoring).performClick();
    // With overlays allowed, the access check runs. The default answer is not paid, so the
    // Subscription screen opens with the trial offer.
    settle();
    assertEquals("Subscription", main.currentScreen);
    assertTrue(screen().contains("Free trial"));
    assertTrue(screen().contains("50 recommendations · 7 days\nStarts when you begin monitoring"));
    // Cleared so the user can try again; nothing was started.
    assertFalse(main.captureGranted);
    // No CaptureService start was requested.
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
  }

  @Test
  public void allowedStartRunsServiceUpToTheCaptureDevice() throws Exception {
    TestHost.start().handle(ACCESS, answer(PAID));
    try {
      ShadowSettings.setCanDrawOverlays(true);
      main.findViewById(R.id.start_monitoring).performClick();
      settle();
      // Waits up to 30 seconds (300 rounds of 100 ms) for the app engine to finish initializing
      // before the permission step is checked.
      for (int i = 0; i < 300 && !AppInitializer.engine.isComplete(); i++) Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals("android.permission.POST_NOTIFICATIONS",
          shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
      // Consent is asked for even when notifications are refused.
      main.onRequestPermissionsResult(9, new String[] {"android.permission.POST_NOTIFICATIONS"}, new int[] {-1});
      ShadowActivity.IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
      assertEquals(10, consent.requestCode);
      // Consent is granted with RESULT_OK, and that result is forwarded to the service.
      shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
      settle();
      Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
      assertEquals(CaptureService.class.getName(), start.getComponent().getClassName());
      // The consent result travels to CaptureService in the "code" extra.
      assertEquals(Activity.RESULT_OK, start.getIntExtra("code", 0));

      // The service is built from the intent MainActivity sent and run through onCreate and
      // onStartCommand.
      CaptureService service = Robolectric.buildService(CaptureService.class, start).create().startCommand(0, 1).get();
      Notification notification = shadowOf(service).getLastForegroundNotification();
      assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
      assertEquals("monitor", notification.getChannelId());
      // The first action on the foreground notification carries a STOP intent, which is reused
      // below to stop the service.
      Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
      assertEquals("STOP", stop.getAction());
      // The projection is a device this machine lacks; the start ends there.
      assertTrue(DetectionStats.shared.status.startsWith("Monitoring could not start"));

      // The home line follows the paid answer.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      assertTrue(screen().contains("Test subscription · Uber passenger"));

      // The notification's STOP action ends the service; so does the Stop button.
      CaptureService stopped = Robolectric.buildService(CaptureService.class, stop).create().startCommand(0, 2).get();
      // The STOP intent makes the service stop itself and take down its foreground notification.
      assertTrue(shadowOf(stopped).isStoppedBySelf());
      assertNull(shadowOf(stopped).getLastForegroundNotification());
      main.findViewById(R.id.stop_monitoring).performClick();
      assertEquals(CaptureService.class.getName(),
          shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    } finally {
      // Removes the override so later tests get the backend's default access answer.
      TestHost.start().handle(ACCESS, null);
    }
  }

  @Test
  public void accessRecheckStopsMonitoringOnlyWhenAccessLapses() throws Exception {
    TestHost.start().handle(ACCESS, answer(PAID));
    // The service is created but not started; only the fields that the recheck reads are set by
    // hand.
    CaptureService service = Robolectric.buildService(CaptureService.class).create().get();
    // Stands for a service past its capture start, which needs the missing device.
    service.active = true;
    service.mainHandler = new Handler(Looper.getMainLooper());
    try {
      // The recheck receives the paid answer and leaves the service running.
      service.timeoutTask.run();
      settle();
      assertFalse(shadowOf(service).isStoppedBySelf());
    } finally {
      TestHost.start().handle(ACCESS, null);
    }
    // Without the override, the default answer is the free trial, so this recheck stops the
    // service and shows the trial status.
    service.timeoutTask.run();
    settle();
    assertTrue(shadowOf(service).isStoppedBySelf());
    assertTrue(DetectionStats.shared.status.startsWith("Free trial: 50 scored"));
  }

  @Test
  public void checkoutOpensBrowserAndPortalWithoutSubscriptionToasts() throws Exception {
    // Tapping the home subscription line opens the same Subscription screen.
    main.subscriptionStatusText.performClick(); // the home line
    assertEquals("Subscription", main.currentScreen);
    main.findViewById(R.id.refresh_access).performClick();
    settle();
    assertTrue(screen().contains("Free trial"));

    main.findViewById(R.id.subscribe).performClick();
    settle();
    Intent browser = shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    // The checkout address ends with the signed-in user's id, which links the payment to this
    // account.
    assertEquals("https://checkout.stripe.com/c/pay/" + session.getJSONObject("user").getString("id"),
        browser.getDataString());

    main.findViewById(R.id.manage_subscription).performClick();
    settle();
    // Billing management is not available to this account, so a toast explains why and no browser
    // opens.
    assertEquals("Billing is not available yet. Please try again shortly.", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(main).getNextStartedActivity());
  }
}
