package com.lornerel;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import app.offers.AccountSession;
import app.offers.AccountSwitcher;
import network.MessageFormatter;
import org.json.JSONObject;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import host.AndroidKeyStoreProvider;
import host.BackendStandIn;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/** The host's part for the tests and the start example: keystore, backend stand-in, base address. */
final class TestHost {
  static BackendStandIn backend;

  static synchronized BackendStandIn start() throws Exception {
    AndroidKeyStoreProvider.register();
    if (backend == null) backend = BackendStandIn.start(0);
    // One setting for the JVM, one stand-in for each Robolectric sandbox: point it at this one.
    System.setProperty("backend.url", backend.url());
    return backend;
  }

  /**
   * Forgets the session that a previous test left in the app's static cache. It stays marked as
   * loaded, so a background thread of that test can't read the old session file back in.
   */
  static void signOutStatics() {
    AccountSession.cachedSession = null;
    AccountSession.sessionLoaded = true;
  }

  /** Creates and confirms an account on the stand-in, then switches the app to it. */
  static JSONObject signIn(Context context, String email) throws Exception {
    start();
    String verifier = "test-verifier-" + email.replaceAll("[^a-z0-9]", "-") + "-0123456789abcdefghij";
    String challenge = Base64.encodeToString(
        MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)), 11);
    MessageFormatter.request("POST", "/auth/v1/signup", null, new JSONObject().put("email", email)
        .put("password", "secret123").put("code_challenge", challenge).put("code_challenge_method", "s256"));
    String code = Uri.parse(backend.lastLink(email)).getQueryParameter("code");
    JSONObject session = new JSONObject(MessageFormatter.request("POST", "/auth/v1/token?grant_type=pkce",
        null, new JSONObject().put("auth_code", code).put("code_verifier", verifier)));
    AccountSwitcher.switchAccount(context, session);
    return session;
  }

  /** The texts of the visible TextViews (buttons and inputs included), in screen order. */
  static List<String> texts(View view) {
    List<String> out = new ArrayList<>();
    if (view.getVisibility() != View.VISIBLE) return out;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
      out.add(((TextView) view).getText().toString());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) out.addAll(texts(group.getChildAt(i)));
    }
    return out;
  }

  static void screenshot(Activity activity, File file) throws Exception {
    View root = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
  }
}
