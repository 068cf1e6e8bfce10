package com.lornerel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import host.AndroidKeyStoreProvider;
import host.BackendStandIn;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The host's part for the tests and the start example: keystore, backend stand-in, base address. */
final class TestHost {
  static BackendStandIn backend;

  static synchronized BackendStandIn start() throws Exception {
    AndroidKeyStoreProvider.register();
    if (backend == null) {
      backend = BackendStandIn.start(0);
      System.setProperty("backend.url", backend.url());
    }
    return backend;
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
