/*
 * Checks where MainActivity lands at launch: with a session it shows the home screen and its start
 * button; without one it opens AuthActivity and finishes itself.
 */
package com.lornerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void signedInOpensHome() throws Exception {
    TestHost.signOutStatics();
    TestHost.signIn(RuntimeEnvironment.getApplication(), "home@example.com");
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    List<String> texts = TestHost.texts(main.getWindow().getDecorView());
    assertTrue(texts.contains("Start monitoring"));
  }

  @Test
  public void withoutSessionHandsOverToSignIn() throws Exception {
    // The backend is started here because this test signs no one in, and then every static session
    // is cleared.
    TestHost.start();
    TestHost.signOutStatics();
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    Intent next = shadowOf(main).getNextStartedActivity();
    assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
    // The activity finishes itself, so going back from sign-in does not return to a screen that
    // has no session.
    assertTrue(main.isFinishing());
  }
}
