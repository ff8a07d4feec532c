/*
 * Runs the JavaScript that MainActivity passes to evaluateJavascript inside Rhino, against a
 * hand-written fake DOM (PAGE) and the activity's real Java bridge objects exposed as globals.
 * visit fires onPageFinished so that RecordingWebView captures the injected scripts. It then
 * builds a fresh scope and evaluates PAGE, the page-specific variables and the chosen script in
 * one run. Between visits, state survives only through the activity's preferences, notifications
 * and Downloads. The "notified once" and "draft comes back" tests rely on exactly that.
 */
package com.dordezo;

import android.app.Notification;
import android.app.NotificationManager;
import android.webkit.WebView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Runs the scripts that MainActivity injects in Rhino, against the app's bridges and a small fake page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class InjectedScriptsTest {
    /**
     * setTimeout does nothing, so deferred callbacks never run. tile builds an element whose
     * getAttribute returns the id and whose child text pads the title with spaces.
     * querySelectorAll and querySelector return the tiles and field variables that each page
     * snippet defines. insertBefore records inserted elements in added for later inspection.
     */
    private static final String PAGE = "var window = this, added = []; function setTimeout() {}"
        + "function tile(id, title) { return { getAttribute: function () { return id; },"
        + "  querySelector: function () { return { textContent: ' ' + title + ' ' }; } }; }"
        + "var document = { querySelectorAll: function () { return tiles; }, querySelector: function () { return field; },"
        + "  getElementById: function () { return null; }, createElement: function () { return {}; },"
        + "  body: { insertBefore: function (e) { added.push(e); } } };";

    /**
     * JUnit creates a new instance per test, so each test gets its own licensed activity, and
     * startLicensed empties the shared script list.
     */
    private final MainActivity activity = MainActivityTest.startLicensed().get();
    private final WebView webView = MainActivityTest.webView(activity);

    private static Object run(Scriptable scope, String js) {
        return ContextFactory.getGlobal().call(cx -> {
            // Level -1 makes Rhino interpret the script. Turning off primitive wrapping makes Java
            // strings returned by the bridges arrive as plain JS strings, so string operations and
            // comparisons in the scripts behave normally.
            cx.setOptimizationLevel(-1);
            cx.getWrapFactory().setJavaPrimitiveWrap(false);
            return cx.evaluateString(scope, js, "page", 1, null);
        });
    }

    /** An amazon.fr page: the fake page, then the string MainActivity evaluates (0: items script, 1: review script). */
    private Scriptable visit(String page, int script) {
        // Each page-finished call on the shop's domain appends two scripts, so size - 2 + script
        // picks from the latest pair. For example, after two visits the list holds 4 entries and
        // script 1 selects index 3.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://www.amazon.fr/vine/vine-items");
        List<String> scripts = MainActivityTest.RecordingWebView.scripts;
        Scriptable scope = (Scriptable) ContextFactory.getGlobal().call(cx -> {
            // A new global object on every visit keeps variables from one run out of the next.
            Scriptable global = cx.initStandardObjects();
            for (String name : new String[]{"gmBridge", "pushBridge", "svFileBridge"}) {
                // javaToJS wraps each bridge so the scripts can call its public methods under the
                // same names the WebView exposes.
                ScriptableObject.putProperty(global, name, Context.javaToJS(MainActivityTest.bridge(activity, name), global));
            }
            return global;
        });
        run(scope, PAGE + page + scripts.get(scripts.size() - 2 + script));
        return scope;
    }

    private String notified(int index) {
        List<Notification> all = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications();
        // Requiring exactly index + 1 notifications also proves that a visit posts a single
        // notification, not one per item.
        assertEquals(index + 1, all.size());
        return all.get(index).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void newItemsAreNotifiedOnce() {
        visit("var tiles = [tile('R1', 'Lampe'), tile('R2', 'Tasse')];", 0);
        // The two new titles are trimmed and joined with a newline in one notification, and their
        // ids are stored as a JSON array.
        assertEquals("Lampe\nTasse", notified(0));
        assertEquals("[\"R1\",\"R2\"]", activity.getSharedPreferences("dordezo", 0).getString("sv_knownIds", null));
        visit("var tiles = [tile('R1', 'Lampe'), tile('R2', 'Tasse'), tile('R3', 'Clavier')];", 0);
        // R1 and R2 are already in sv_knownIds, so only the R3 title is notified.
        assertEquals("Clavier", notified(1));
    }

    @Test
    public void exportButtonSavesItemsAsCsv() throws Exception {
        // The title contains double quotes to exercise CSV escaping: quotes are doubled and the
        // title is wrapped, giving R1,"Lampe ""LED""".
        Scriptable page = visit("var tiles = [tile('R1', 'Lampe \"LED\"'), tile('R2', 'Tasse')];", 0);
        assertEquals("Exporter", run(page, "added[0].textContent"));
        run(page, "added[0].onclick()");
        assertEquals("id,titre\nR1,\"Lampe \"\"LED\"\"\"\nR2,\"Tasse\"\n", MainActivityTest.download(activity).get(3));
    }

    @Test
    public void reviewDraftComesBackOnNextVisit() {
        // field records each listener as an on<type> property, so the test can fire the input
        // event by calling field.oninput().
        String review = "var location = { pathname: '/review/create-review', search: '?asin=B0TEST' },"
            + "  field = { value: '', addEventListener: function (type, f) { this['on' + type] = f; } };";
        run(visit(review, 1), "field.value = 'Très bon produit'; field.oninput()");
        // The second visit starts with an empty field, so this value can only come from what the
        // first visit saved through the bridges.
        assertEquals("Très bon produit", run(visit(review, 1), "field.value"));
    }
}
