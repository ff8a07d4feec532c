/*
 * Walks the app's screens the way a launch would: it resolves the launcher intent, builds that
 * activity, and prints its class name and whether it finished. It then prints the text and hint of
 * every TextView in its window, and follows the next activity it started, until a screen starts
 * none.
 */
package com.dordezo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app as Android does: the MAIN/LAUNCHER activity, then each one it starts. mvn -q test -Dtest=Start */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // getNextStartedActivity returns null when the screen started nothing, which ends the
        // loop.
        while (intent != null) {
            Activity screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            System.out.println(screen.getClass().getSimpleName() + (screen.isFinishing() ? " (finished)" : " (up)"));
            print(screen.getWindow().getDecorView());
            intent = shadowOf(screen).getNextStartedActivity();
        }
    }

    private static void print(View view) {
        // EditText and Button are TextView subclasses, so this branch prints them too, with the
        // hint in brackets only when one is set.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  " + text.getClass().getSimpleName() + ": " + text.getText() + (text.getHint() == null ? "" : "[" + text.getHint() + "]"));
        } else if (view instanceof ViewGroup) {
            // Groups are walked depth-first in child order, so the printed lines follow the
            // on-screen layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
