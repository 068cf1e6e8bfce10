package com.lornerel;

import android.app.Activity;
import android.content.Intent;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a device would (README): backend stand-in on loopback, keystore stand-in,
 * then MainActivity, which hands over to sign-in when no account is signed in. Prints the texts
 * on screen and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
  @Test
  public void start() throws Exception {
    System.out.println("Backend stand-in at " + TestHost.start().url());
    Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    Activity shown = main;
    Intent next = shadowOf(main).getNextStartedActivity();
    if (next != null) {
      shown = Robolectric.buildActivity(AuthActivity.class, next).setup().get();
    }
    ShadowLooper.idleMainLooper();
    System.out.println("Screen: " + shown.getClass().getSimpleName());
    for (String text : TestHost.texts(shown.getWindow().getDecorView())) {
      System.out.println("  " + text);
    }
    File png = new File("target/start-screen.png");
    TestHost.screenshot(shown, png.getAbsoluteFile());
    System.out.println("Screenshot: " + png.getAbsolutePath());
  }
}
