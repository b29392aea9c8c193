/*
 * Gets the intent SplashActivity starts through LaunchTest.launch and builds that screen from it.
 * It then lets the main looper run a second of delayed work, walks the window's views and prints
 * each shown, non-blank text.
 */
package com.velnozo.dolphindict;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command (not a test: Surefire's default names leave it out). Starts the API
 * stand-in, then SplashActivity as the launcher does, and prints the screen it routes to with
 * that screen's visible text.
 */
public class AppStart extends AppTestBase {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Intent intent = LaunchTest.launch();
        // Resolving the class from the intent's component builds whichever screen the splash
        // chose, with the intent's extras.
        Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        System.out.println("SplashActivity routed to " + type.getSimpleName() + "; visible text:");
        printTexts(screen.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // A hidden view ends the walk for its whole subtree.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
