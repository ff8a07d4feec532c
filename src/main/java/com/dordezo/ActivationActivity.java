/*
 * Builds the licence screen in code and sends the typed key with the device's ANDROID_ID as JSON
 * to the URL in R.string.license_url. Only a "valid": true answer stores both values in the
 * "dordezo" preferences and replaces this screen with MainActivity. onCreate wires the button to
 * activate, which checks the input on the UI thread and then runs checkLicense on a worker thread.
 * Every outcome, whether accepted, refused or failed, comes back to the message view through
 * runOnUiThread.
 */
package com.dordezo;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONObject;

/** Écran de licence : la clé est vérifiée par le serveur avant d'ouvrir MainActivity. */
public class ActivationActivity extends AppCompatActivity {

    /**
     * These are fields because activate and the worker thread's UI callbacks read and update them
     * after onCreate has returned.
     */
    private EditText keyInput;
    private TextView message;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        keyInput = new EditText(this);
        keyInput.setHint("Clé de licence DordeZo");
        Button activateButton = new Button(this);
        activateButton.setText("Activer");
        activateButton.setOnClickListener(v -> activate());
        message = new TextView(this);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);
        // The children are added in the order field, button, message, and the tests reach them by
        // child index 0, 1 and 2, so reordering breaks those tests.
        layout.addView(keyInput);
        layout.addView(activateButton);
        layout.addView(message);
        setContentView(layout);
    }

    private void activate() {
        // Trimming makes a key of only spaces count as empty: "  " becomes "" and returns early,
        // with no network call and nothing stored.
        String key = keyInput.getText().toString().trim();
        if (key.isEmpty()) {
            message.setText("❌ Saisis ta clé de licence");
            return;
        }
        // The ID is read once and captured by the thread, so the value sent to the server is the
        // same one stored on success.
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // This placeholder stays until the worker posts a result, and the tests poll while the
        // text starts with "Vérification".
        message.setText("Vérification de la licence…");

        // Réseau hors du thread principal
        new Thread(() -> {
            try {
                // Only a true answer writes the preferences, so a refusal or an exception leaves
                // no key behind.
                if (checkLicense(key, deviceId)) {
                    // apply updates the in-memory preferences at once and writes to disk later, so
                    // MainActivity, started just after, already sees the key.
                    getSharedPreferences("dordezo", MODE_PRIVATE).edit()
                        .putString("sv_licenseKey", key)
                        .putString("sv_deviceId", deviceId)
                        .apply();
                    // startActivity and finish must run on the UI thread, and finish drops this
                    // screen so that back from MainActivity does not return here.
                    runOnUiThread(() -> {
                        startActivity(new Intent(this, MainActivity.class));
                        finish();
                    });
                } else {
                    runOnUiThread(() -> message.setText("❌ Licence refusée"));
                }
            } catch (Exception e) {
                // This catches any failure, such as a refused connection, a timeout, an error
                // status raised by getInputStream, an empty or malformed body, or a missing
                // resource, and shows it with its exception message.
                runOnUiThread(() -> message.setText("❌ Serveur de licence injoignable : " + e.getMessage()));
            }
        }).start();
    }

    // POST {"key","deviceId"} → {"valid": true|false}
    private boolean checkLicense(String key, String deviceId) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(getString(R.string.license_url)).openConnection();
        // The 10 000 ms limit applies only to opening the connection.
        conn.setConnectTimeout(10000);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json");
        // setDoOutput must be set before getOutputStream so that the connection can carry a
        // request body.
        conn.setDoOutput(true);
        // JSONObject escapes quotes or other special characters in the key, so any typed text
        // yields valid JSON.
        String body = new JSONObject().put("key", key).put("deviceId", deviceId).toString();
        // Closing the output stream in try-with-resources completes the body before the response
        // is read.
        try (OutputStream os = conn.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream is = conn.getInputStream()) {
            // The "\A" delimiter makes Scanner return the whole stream as one token. optBoolean
            // defaults to false, so a missing or non-boolean "valid" counts as a refusal. An empty
            // body makes next() throw, which activate reports as an unreachable server.
            return new JSONObject(new Scanner(is, "UTF-8").useDelimiter("\\A").next()).optBoolean("valid", false);
        }
    }
}
