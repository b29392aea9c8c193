/*
 * Checks where SplashActivity routes on each launch: launch builds the splash, idles the main
 * looper for a second so its delayed start runs, and returns the intent it started.
 */
package com.velnozo.dolphindict;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.velnozo.dolphindict.business.manager.UserManager;
import com.velnozo.dolphindict.controller.IntroActivity;
import com.velnozo.dolphindict.controller.MainActivity;
import com.velnozo.dolphindict.controller.SplashActivity;
import com.velnozo.dolphindict.controller.user.EmailLoginActivity;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class LaunchTest extends AppTestBase {

    static Intent launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstRunShowsIntroThenLoginThenMain() {
        // The first launch shows the intro and the second shows email login, so the splash
        // remembers the first run across launches; a saved session then leads to MainActivity.
        assertEquals(IntroActivity.class.getName(), launch().getComponent().getClassName());
        assertEquals(EmailLoginActivity.class.getName(), launch().getComponent().getClassName());
        new UserManager().save(1, "token", 0, "email", true);
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }
}
