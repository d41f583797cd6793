package com.jaltevel.smartview;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric (README: mvn test -Dtest=StartApp): the cloud stand-in runs,
 * Android makes the manifest's Application, then the launcher activity, which may hand on to others.
 * Prints the activity shown and its visible text. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppTestBase {
    @Test
    public void start() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Activity shown = launch(launcher);
        idleFor(2000);
        while (shadowOf(app()).peekNextStartedActivity() != null) {
            shown = follow();
            idleFor(2000);
        }
        StringBuilder out = new StringBuilder("Activity shown: " + shown.getClass().getName() + "\n");
        visibleText(shown.getWindow().getDecorView(), out);
        System.out.println(out);
    }

    private static void visibleText(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append("  ").append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) visibleText(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
