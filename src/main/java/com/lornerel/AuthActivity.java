/*
 * Shows an account screen that rebuilds its whole view tree for one of five modes and runs auth
 * work off the main thread. onCreate takes one of three paths: it finishes an incoming link in the
 * background, jumps to the main screen when a session exists and no reauth was asked for, or shows
 * the sign-in form. buildScreen replaces the content view and resets the field references on each
 * call, so later code sees only the fields the current mode created. startAuth disables submit and
 * hands a task to a single-thread executor, and postToMainThread sends work back through a
 * main-looper Handler.
 */
package com.lornerel;

import app.offers.AuthCallbackHandler;
import app.offers.UiTaskRunnable;
import app.offers.AuthStateRunnable;
import app.offers.AuthInsetsListener;
import app.offers.AuthSubmitListener;
import app.offers.EnabledClickListener;
import app.offers.ThrowingTask;
import app.offers.AccountSession;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ui.LayoutFactory;
import ui.ViewFactory;

import org.json.JSONObject;

public final class AuthActivity extends Activity {
  public static final int DEFAULT_FLAGS = 0;
  /**
   * buildScreen compares modes with equals. A value outside these five gets the sign-in heading
   * and button text, but no password field and only the back link, because those branches test for
   * exact values.
   */
  private static final String MODE_SIGN_IN = "signin";
  private static final String MODE_SIGN_UP = "signup";
  private static final String MODE_RECOVER = "recover";
  private static final String MODE_VERIFY = "verify";
  private static final String MODE_NEW_PASSWORD = "newpassword";

  /**
   * With one worker thread, auth tasks from startAuth run one at a time in submission order. After
   * onDestroy calls shutdown, any further execute call is rejected.
   */
  public final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Bound to the main looper so posted tasks can update views whichever thread posts them.
   */
  public final Handler mainHandler = new Handler(Looper.getMainLooper());

  public LinearLayout container;
  public TextView statusText;
  public Button primaryButton;
  public EditText emailField;
  /**
   * passwordField and confirmField stay null in any mode that does not show them, so code reading
   * them must allow for null.
   */
  public EditText passwordField;
  public EditText confirmField;
  public String mode = MODE_SIGN_IN;
  /**
   * Copied into the email field on every rebuild. Text typed into the old field is kept across a
   * mode switch only if this is updated from it first.
   */
  public String email = "";
  public JSONObject authData;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The same ARGB colour is set on the window, the scroll view and the column so their
    // backgrounds match.
    getWindow().setBackgroundDrawable(new ColorDrawable(-659225));
    // FLAG_SECURE keeps this window out of screenshots and non-secure displays, which covers the
    // password fields.
    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);

    // Opened from an auth link: finish the callback in the background.
    Uri callbackUri = getIntent().getData();
    if (callbackUri != null) {
      // The form is built even for a link because startAuth dereferences primaryButton and
      // statusText, which exist only after buildScreen.
      buildScreen(MODE_SIGN_IN);
      startAuth(new AuthCallbackHandler(0, this));
      return;
    }

    // A missing reauth extra counts as false, so any saved session skips the form unless the
    // caller asks for reauth explicitly.
    if (AccountSession.hasSession(this) && !getIntent().getBooleanExtra("reauth", false)) {
      openMainActivity();
      return;
    }
    buildScreen(MODE_SIGN_IN);
  }

  @Override
  public final void onDestroy() {
    executor.shutdown();
    super.onDestroy();
  }

  public final void openMainActivity() {
    // CLEAR_TASK with NEW_TASK starts the main screen in a fresh task, so Back does not return to
    // this form.
    startActivity(new Intent(this, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    finish();
  }

  public final void buildScreen(String nextMode) {
    // Each call creates new views and replaces the content view, which leaves the old fields
    // detached. The optional references are cleared before they are recreated.
    mode = nextMode;
    passwordField = null;
    confirmField = null;

    ScrollView scroll = new ScrollView(this);
    scroll.setId(2131230800);
    scroll.setBackgroundColor(-659225);
    scroll.setFillViewport(true);

    container = LayoutFactory.createColumn(this);
    container.setId(2131230796);
    container.setPadding(LayoutFactory.dp(this, 24),
        LayoutFactory.dp(this, 40),
        LayoutFactory.dp(this, 24),
        LayoutFactory.dp(this, 32));
    container.setBackgroundColor(-659225);
    scroll.addView(container);
    setContentView(scroll);
    container.setOnApplyWindowInsetsListener(new AuthInsetsListener(this));

    LinearLayout brandRow = LayoutFactory.createRow(this);
    brandRow.setId(2131230792);
    brandRow.setGravity(Gravity.CENTER);
    ImageView logoView = new ImageView(this);
    // mutate gives this view its own drawable state, so changing it does not alter other users of
    // the same resource.
    logoView.setImageDrawable(getDrawable(R.drawable.logo).mutate());
    logoView.setContentDescription("ShiftPilot Select logo");
    brandRow.addView(logoView, new LinearLayout.LayoutParams(
        LayoutFactory.dp(this, 36),
        LayoutFactory.dp(this, 36)));
    TextView brand = ViewFactory.createTextView(this, "ShiftPilot", 24, -13354966, true);
    brand.setId(2131230793);
    LinearLayout.LayoutParams brandParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT);
    brandParams.setMarginStart(LayoutFactory.dp(this, 8));
    brandRow.addView(brand, brandParams);
    container.addView(brandRow, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    LayoutFactory.addSpacer(container, 10);

    TextView promise = ViewFactory.createTextView(this, "Your work. Your choice.", 17, -9933987, false);
    promise.setGravity(Gravity.CENTER);
    container.addView(promise);
    LayoutFactory.addSpacer(container, 28);

    String heading;
    if (mode.equals(MODE_SIGN_UP)) {
      heading = "Create your account";
    } else if (mode.equals(MODE_RECOVER)) {
      heading = "Reset your password";
    } else if (mode.equals(MODE_VERIFY)) {
      heading = "Check your email";
    } else if (mode.equals(MODE_NEW_PASSWORD)) {
      heading = "Choose a new password";
    } else {
      heading = "Welcome back";
    }
    TextView headingView = ViewFactory.createTextView(this, heading, 30, -13354966, true);
    headingView.setGravity(Gravity.CENTER);
    container.addView(headingView);
    LayoutFactory.addSpacer(container, 20);

    emailField = addInputField(InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
        R.id.email_input, "Email");
    emailField.setText(email);
    // The email is shown but locked in this mode, so the stored email value is what applies.
    if (mode.equals(MODE_NEW_PASSWORD)) emailField.setEnabled(false);
    // Recover and verify show only the email field. Sign-up and new-password add a confirm field
    // and a length hint, while sign-in adds only the password.
    if (mode.equals(MODE_SIGN_IN) || mode.equals(MODE_SIGN_UP) || mode.equals(MODE_NEW_PASSWORD)) {
      passwordField = addInputField(InputType.TYPE_CLASS_TEXT
              | InputType.TYPE_TEXT_VARIATION_PASSWORD,
          R.id.password_input, mode.equals(MODE_NEW_PASSWORD) ? "New password" : "Password");
      if (!mode.equals(MODE_SIGN_IN)) {
        confirmField = addInputField(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD,
            R.id.confirm_input, "Confirm password");
        // The hint is text only; nothing in this method checks the length.
        TextView hint = ViewFactory.createTextView(this, "Use at least 8 characters.", 13, -9933987, false);
        container.addView(hint);
      }
    }

    String statusMessage = mode.equals(MODE_VERIFY)
        ? "Open the confirmation email link on this phone. Then return here to sign in."
        : "";
    statusText = ViewFactory.createTextView(this, statusMessage, 14, -9933987, false);
    statusText.setId(R.id.status_text);
    container.addView(statusText);
    LayoutFactory.addSpacer(container, 12);

    String primaryText;
    if (mode.equals(MODE_SIGN_UP)) {
      primaryText = "Create account";
    } else if (mode.equals(MODE_RECOVER)) {
      primaryText = "Send reset link";
    } else if (mode.equals(MODE_VERIFY)) {
      primaryText = "Resend confirmation link";
    } else if (mode.equals(MODE_NEW_PASSWORD)) {
      primaryText = "Update password";
    } else {
      primaryText = "Sign in";
    }
    // Every mode builds the same submit listener from the activity rather than from the mode
    // value.
    primaryButton = ViewFactory.createButton(this,
        primaryText,
        -12036038,
        true,
        new AuthSubmitListener(0, this));
    primaryButton.setId(R.id.primary_button);
    container.addView(primaryButton, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    LayoutFactory.addSpacer(container, 12);

    // Sign-in gets two links, created with codes 6 and 7, and every other mode gets only the back
    // link, code 8.
    if (mode.equals(MODE_SIGN_IN)) {
      addLink("Create an account", new AuthStateRunnable(this, 6));
      addLink("Forgot password?", new AuthStateRunnable(this, 7));
    } else {
      addLink("Back to sign in", new AuthStateRunnable(this, 8));
    }
    LayoutFactory.addSpacer(container, 20);
    TextView assurance = ViewFactory.createTextView(this,
        "Screen images stay on your phone. Structured offer details and strategies sync privately "
            +
            "to your account. CSV export stays available. Existing history is not automatically " +
            "uploaded.",
        13,
        -9933987,
        false);
    container.addView(assurance);
  }

  /**
   * Appends a label, spacer, field and spacer to container in that order, so buildScreen must have
   * set container first. setLabelFor ties the label to id, so id must match the one set on the
   * field.
   */
  public final EditText addInputField(int inputType, int id, String label) {
    TextView labelView = ViewFactory.createTextView(this, label, 13, -9933987, true);
    labelView.setLabelFor(id);
    container.addView(labelView);
    LayoutFactory.addSpacer(container, 6);
    EditText field = ViewFactory.createEditText(this, "", "", inputType);
    field.setId(id);
    field.setInputType(inputType);
    field.setSingleLine(true);
    field.setTextSize(17);
    field.setMinHeight(LayoutFactory.dp(this, 52));
    // With state saving off, the framework does not restore typed text after recreation, and
    // autofill is told to ignore the field. The email is refilled from the email value instead.
    field.setSaveEnabled(false);
    field.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
    container.addView(field, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT));
    LayoutFactory.addSpacer(container, 14);
    return field;
  }

  public final void addLink(String text, Runnable action) {
    TextView link;
    LinearLayout.LayoutParams params;
    // Style is chosen by exact label text. These two labels become centred bold text with a 48dp
    // minimum touch height and listener variant 0; any other label becomes a button with listener
    // variant 1.
    if (text.equals("Forgot password?") || text.equals("Back to sign in")) {
      link = ViewFactory.createTextView(this, text, 15, -12036038, true);
      link.setGravity(Gravity.CENTER);
      link.setFocusable(true);
      link.setMinHeight(LayoutFactory.dp(this, 48));
      link.setOnClickListener(new EnabledClickListener(this, action, 0));
      params = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
    } else {
      link = ViewFactory.createButton(this,
          text,
          -12036038,
          false,
          new EnabledClickListener(this, action, 1));
      params = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    container.addView(link, params);
    LayoutFactory.addSpacer(container, 8);
  }

  public final void startAuth(ThrowingTask task) {
    // Disabled before the task is queued so repeat taps cannot submit again; nothing in this
    // method turns it back on.
    primaryButton.setEnabled(false);
    statusText.setText("Connecting securely…");
    statusText.setTextColor(-9933987);
    // The wrapper receives code 2, the activity and the task, and runs on the executor's single
    // thread.
    executor.execute(new UiTaskRunnable(2, this, task));
  }

  public final void postToMainThread(Runnable task) {
    // The wrapper receives code 1 and runs on the main thread in the order it was posted.
    mainHandler.post(new UiTaskRunnable(1, this, task));
  }
}
