/*
 * Robolectric tests drive AuthActivity and MainActivity against TestHost's backend. A typical test
 * types into the form fields, clicks the primary button, and waits through settle for both the
 * activity's executor and the main looper. It then checks the status text, the next started
 * activity or the stored session. Email links come from TestHost.backend.lastLink and are opened
 * as VIEW intents on a fresh AuthActivity. Helpers find views by their visible text, and
 * expireFlow re-encrypts the stored flow record with a past expiry.
 */
package com.lornerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.AtomicFile;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import app.offers.AccountSession;
import app.offers.AccountSwitcher;
import app.offers.CaptureException;
import app.offers.MarketProfile;
import app.offers.ProfileStore;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import network.MessageFormatter;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AuthFlowTest {
  /**
   * The generic text expected for links refused after a wrong scheme or an expired flow; a link
   * from a superseded sign-up gets a different message.
   */
  private static final String FAILED = "Could not complete this request. Check your connection or request a fresh email link on this phone.";
  private Context context;

  @Before
  public void setUp() throws Exception {
    TestHost.start();
    TestHost.signOutStatics();
    // Loaded and empty, so a sync thread left by an earlier test cannot load that test's session.
    AccountSession.sessionLoaded = true;
    context = RuntimeEnvironment.getApplication();
  }

  @Test
  public void signIn() throws Exception {
    // The account is created through TestHost.signIn and then signed out, so the form below meets
    // an existing account with no stored session.
    TestHost.signIn(context, "sam@example.com");
    AccountSwitcher.signOut(context);
    AuthActivity auth = launch(new Intent());
    // The stored email has no surrounding spaces, so the form is expected to trim the input.
    submit(auth, " sam@example.com ", "secret123", null);
    assertEquals(MainActivity.class.getName(), shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
    assertEquals("sam@example.com", AccountSession.readSession(context).getJSONObject("user").getString("email"));
  }

  @Test
  public void createAccountAndConfirmByLink() throws Exception {
    AuthActivity auth = launch(new Intent());
    // tap finds the view by its exact text and clicks it, switching the form to account creation.
    tap(auth, "Create an account");
    submit(auth, "new@example.com", "abc12345", "abc12345");
    assertTrue(TestHost.texts(auth.container).contains("Check your email"));
    // The first link is kept to check that resending issues a different one.
    String first = TestHost.backend.lastLink("new@example.com");
    tap(auth, "Resend confirmation link");
    // Resending runs on the executor, and tap idles only the main looper, so settle is needed
    // before reading the status.
    settle(auth);
    assertEquals("If an account exists, a confirmation link was sent. Open it on this phone.", status(auth));
    assertFalse(first.equals(TestHost.backend.lastLink("new@example.com")));
    Activity linked = openLink(TestHost.backend.lastLink("new@example.com"));
    // Opening the confirmation link is expected to store the session and finish that activity
    // rather than show a form.
    assertTrue(linked.isFinishing());
    assertEquals("new@example.com", AccountSession.readSession(context).getJSONObject("user").getString("email"));
  }

  @Test
  public void resetByRecoveryLink() throws Exception {
    TestHost.signIn(context, "rita@example.com");
    AccountSwitcher.signOut(context);
    AuthActivity auth = launch(new Intent());
    tap(auth, "Forgot password?");
    submit(auth, "rita@example.com", null, null);
    // Only the start is compared, so any text after the reset message does not affect the result.
    assertTrue(status(auth).startsWith("If an account exists, a reset link was sent."));
    AuthActivity linked = openLink(TestHost.backend.lastLink("rita@example.com"));
    // The recovery link opens a new-password form instead of signing in.
    assertTrue(TestHost.texts(linked.container).contains("Choose a new password"));
    submit(linked, "rita@example.com", "fresh-pass-1", "fresh-pass-1");
    assertEquals("Password updated. Sign in with your new password.", status(linked));
    // After the password change no session is kept, so the user must sign in again.
    assertFalse(AccountSession.hasSession(context));
    // The old password is refused and the new one accepted, which shows the reset reached the
    // backend; the confirm field still holds its earlier text, which is harmless for sign-in.
    submit(linked, "rita@example.com", "secret123", null);
    assertEquals("Invalid login credentials", status(linked));
    submit(linked, "rita@example.com", "fresh-pass-1", null);
    assertTrue(AccountSession.hasSession(context));
  }

  @Test
  public void signOutFromAccountAndSyncScreens() throws Exception {
    // Runs the whole sign-out once from the account screen and once from the sync screen, each
    // with its own address so the two runs share no account.
    for (boolean fromSync : new boolean[] {false, true}) {
      String token = TestHost.signIn(context, "out" + fromSync + "@example.com").getString("access_token");
      MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
      if (fromSync) main.showAccountSyncScreen(); else main.showAccountScreen();
      // Sign-out asks for confirmation: the click shows a dialog, and its positive button performs
      // the sign-out.
      main.findViewById(R.id.sign_out).performClick();
      ShadowLooper.idleMainLooper();
      ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      ShadowLooper.idleMainLooper();
      assertFalse(AccountSession.hasSession(context));
      assertTrue(main.isFinishing());
      assertEquals(AuthActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
      // The backend is polled with the old token for up to 10 seconds until it answers 401. A
      // successful reply leaves code at 0 and the loop continues, while any IOException that is
      // not a CaptureException fails the test.
      long deadline = System.currentTimeMillis() + 10_000;
      int code = 0;
      while (code != 401 && System.currentTimeMillis() < deadline) {
        try { MessageFormatter.request("GET", "/rest/v1/offers", token, null); } catch (CaptureException e) { code = e.code; }
      }
      assertEquals(401, code);
    }
  }

  @Test
  public void signInAgainKeepsEachAccountsStrategies() throws Exception {
    TestHost.signIn(context, "ann@example.com");
    // Ann's profile is created while she is signed in; switching to Bob must hide it.
    ProfileStore.createProfile(context, "Ann only", null);
    TestHost.signIn(context, "bob@example.com");
    assertFalse(profileNames().contains("Ann only"));
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    main.showAccountSyncScreen();
    // The button starts AuthActivity, and the intent it started is handed to launch so the form
    // opens as it would from that screen.
    tap(main, "Sign in again");
    AuthActivity auth = launch(shadowOf(main).getNextStartedActivity());
    submit(auth, "ann@example.com", "secret123", null);
    assertEquals("ann@example.com", AccountSession.readSession(context).getJSONObject("user").getString("email"));
    // Signing Ann back in brings her profile back, so profiles are kept per account rather than
    // erased on switching.
    assertTrue(profileNames().contains("Ann only"));
  }

  @Test
  public void refusesInvalidAddressAndWrongPassword() throws Exception {
    TestHost.signIn(context, "wes@example.com");
    AccountSwitcher.signOut(context);
    AuthActivity auth = launch(new Intent());
    // An address without a domain suffix gets the address message; the next attempt uses a valid
    // address with a wrong password.
    submit(auth, "wes@example", "secret123", null);
    assertEquals("Enter a valid email address.", status(auth));
    submit(auth, "wes@example.com", "secret124", null);
    assertEquals("Invalid login credentials", status(auth));
    // The button is enabled again after a failed attempt, so the user can retry.
    assertTrue(auth.primaryButton.isEnabled());
    assertFalse(AccountSession.hasSession(context));
  }

  @Test
  public void refusesShortOrUnmatchedPasswords() throws Exception {
    AuthActivity auth = launch(new Intent());
    tap(auth, "Create an account");
    // A seven-character password and a mismatched confirmation both get the same message; 8
    // characters is the minimum.
    for (String[] pair : new String[][] {{"abc1234", "abc1234"}, {"abc12345", "abc12346"}}) {
      submit(auth, "pat@example.com", pair[0], pair[1]);
      assertEquals("Use at least 8 characters and matching passwords.", status(auth));
    }
    // Neither refused attempt caused a link to be sent.
    assertNull(TestHost.backend.lastLink("pat@example.com"));
  }

  @Test
  public void refusesExpiredOrForeignLinks() throws Exception {
    AuthActivity auth = launch(new Intent());
    tap(auth, "Create an account");
    submit(auth, "ana@example.com", "abc12345", "abc12345");
    String annLink = TestHost.backend.lastLink("ana@example.com");
    // Replacing the link's custom scheme with https: must be refused with the generic failure.
    assertEquals(FAILED, status(openLink(annLink.replace("lornerel:", "https:"))));
    // expireFlow backdates the stored flow record, so the unchanged link is now refused too.
    expireFlow();
    assertEquals(FAILED, status(openLink(annLink)));
    assertFalse(AccountSession.hasSession(context));
    auth = launch(new Intent());
    tap(auth, "Create an account");
    submit(auth, "ben@example.com", "abc12345", "abc12345");
    // With Ben's sign-up pending, Ann's link gets a different message and still signs no one in.
    assertEquals("Invalid or expired sign-in link", status(openLink(annLink)));
    assertFalse(AccountSession.hasSession(context));
    // Ben's own link still works and stores his session.
    openLink(TestHost.backend.lastLink("ben@example.com"));
    assertEquals("ben@example.com", AccountSession.readSession(context).getJSONObject("user").getString("email"));
  }

  private static AuthActivity launch(Intent intent) {
    return Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
  }

  private static AuthActivity openLink(String link) throws Exception {
    // A VIEW intent carrying the link starts AuthActivity as opening the link on the phone would,
    // and settle waits for it to be handled.
    AuthActivity auth = launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    settle(auth);
    return auth;
  }

  private static void settle(AuthActivity auth) throws Exception {
    // Waiting for an empty task works as a barrier only if the executor runs tasks in order, as a
    // single-thread executor does; after 20 seconds get throws TimeoutException. Idling the main
    // looper then runs the UI updates posted back.
    auth.executor.submit(() -> {}).get(20, TimeUnit.SECONDS);
    ShadowLooper.idleMainLooper();
  }

  private static void submit(AuthActivity auth, String email, String password, String confirm) throws Exception {
    auth.emailField.setText(email);
    // A null password or confirm leaves that field's earlier text, so later submits on the same
    // activity reuse it.
    if (password != null) auth.passwordField.setText(password);
    if (confirm != null) auth.confirmField.setText(confirm);
    auth.primaryButton.performClick();
    settle(auth);
  }

  private static String status(AuthActivity auth) {
    return auth.statusText.getText().toString();
  }

  private static void tap(Activity activity, String text) {
    find(activity.getWindow().getDecorView(), text).performClick();
    ShadowLooper.idleMainLooper();
  }

  private static View find(View view, String text) {
    // Depth-first search that returns the first view whose text matches exactly; Buttons match
    // too, since Button extends TextView.
    if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      View found = find(((ViewGroup) view).getChildAt(i), text);
      if (found != null) return found;
    }
    return null;
  }

  private List<String> profileNames() {
    List<String> names = new ArrayList<>();
    for (MarketProfile profile : ProfileStore.listProfiles(context)) names.add(profile.profileName);
    return names;
  }

  /** Rewrites the pending link's flow record as if its hour had passed. */
  private void expireFlow() throws Exception {
    // The record is stored in the no-backup files directory as a 12-byte IV followed by AES-GCM
    // ciphertext with a 128-bit tag.
    AtomicFile file = new AtomicFile(new File(context.getNoBackupFilesDir(), "auth-flow.enc"));
    byte[] data = file.readFully();
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // The key comes from AccountSession, and the IV is read from the first 12 bytes of data.
    cipher.init(Cipher.DECRYPT_MODE, AccountSession.getOrCreateKey(), new GCMParameterSpec(128, data, 0, 12));
    JSONObject flow = new JSONObject(new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8));
    // Initialising for encryption without parameters lets the cipher choose a fresh IV, which is
    // written first so the reader finds the same layout.
    cipher.init(Cipher.ENCRYPT_MODE, AccountSession.getOrCreateKey());
    // expires is in milliseconds and set one second in the past.
    byte[] sealed = cipher.doFinal(flow.put("expires", System.currentTimeMillis() - 1000).toString().getBytes(StandardCharsets.UTF_8));
    FileOutputStream out = file.startWrite();
    out.write(cipher.getIV());
    out.write(sealed);
    // finishWrite completes the write and replaces the old file through AtomicFile.
    file.finishWrite(out);
  }
}
