/*
 * Robolectric tests drive the activation screen through its three views by child index. Every
 * failure path must leave no stored key, start no activity and keep the screen open.
 * activateRefused checks all three conditions and polls the main looper, because the licence check
 * answers from a worker thread. The cases are a blank key, a refusal from the local LicenseServer,
 * and no server listening at all.
 */
package com.dordezo;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.LicenseServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivationActivityTest {

    /** Types the key, taps Activer, waits for the answer; checks that nothing is activated and returns the message. */
    private static String activateRefused(String key) throws InterruptedException {
        ActivationActivity activity = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ((TextView) layout.getChildAt(0)).setText(key);
        layout.getChildAt(1).performClick();
        TextView message = (TextView) layout.getChildAt(2);
        // The loop waits at most 100 × 50 ms = 5 s while the placeholder is shown, and idle runs
        // the worker's runOnUiThread posts so the text can change. A blank key never shows the
        // placeholder, so the loop exits at once.
        for (int i = 0; i < 100 && message.getText().toString().startsWith("Vérification"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(activity.getSharedPreferences("dordezo", 0).contains("sv_licenseKey"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        return message.getText().toString();
    }

    @Test
    public void emptyKeyAsksForOneAndSendsNothing() throws Exception {
        assertEquals("❌ Saisis ta clé de licence", activateRefused("  "));
    }

    @Test
    public void keyRefusedByServerIsNotStored() throws Exception {
        // LicenseServer answers every request with "valid": false, and stop(0) in finally frees
        // its port even when the assertion fails.
        HttpServer server = LicenseServer.start();
        try {
            assertEquals("❌ Licence refusée", activateRefused("ABCD-1234"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void serverOutOfReachGivesMessage() throws Exception {
        // With no server started, the connection attempt fails and the message carries the fixed
        // prefix followed by the exception text.
        assertTrue(activateRefused("ABCD-1234").startsWith("❌ Serveur de licence injoignable"));
    }
}
