/*
 * Robolectric tests for MainActivity, plus static helpers that InjectedScriptsTest reuses. The
 * RecordingWebView shadow stores injected scripts instead of running them. startLicensed seeds the
 * preferences so MainActivity gets past its licence gate. webView, bridge, download and request
 * reach into the activity's view tree, its JavaScript interfaces, the MediaStore Downloads
 * collection, and fake WebView requests. The tests cover the licence redirect, host-restricted
 * injection and link handling, the error retry, the three bridges, the file chooser, pull to
 * refresh and back, and the wake lock.
 */
package com.dordezo;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.*;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.InputStream;
import java.lang.reflect.*;
import java.time.Duration;
import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest {
    /**
     * This is the URL MainActivity is expected to load first.
     */
    static final String VINE_URL = "https://www.amazon.fr/vine/vine-items?queue=potluck";

    /** Keeps every script handed to evaluateJavascript. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * The list is static and so shared by every WebView and test. Only startLicensed clears
         * it, so script counts are meaningful only for activities started through startLicensed.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Scripts are only recorded: they never run in the WebView, and their callbacks are
            // never invoked.
            scripts.add(script);
        }
    }

    /** Starts the app behind the licence check: the key is stored first. */
    static ActivityController<MainActivity> startLicensed() {
        RecordingWebView.scripts.clear();
        // commit writes synchronously before the activity is built, so its onCreate finds both
        // keys. "KEY-1" and "device-1" reappear in the injected-script assertion.
        RuntimeEnvironment.getApplication().getSharedPreferences("dordezo", 0).edit()
            .putString("sv_licenseKey", "KEY-1").putString("sv_deviceId", "device-1").commit();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static WebView webView(Activity activity) {
        ViewGroup swipe = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The WebView is found by type among the SwipeRefreshLayout's children rather than at a
        // fixed index.
        for (int i = 0; ; i++) if (swipe.getChildAt(i) instanceof WebView) return (WebView) swipe.getChildAt(i);
    }

    @SuppressWarnings("unchecked")
    static <T> T bridge(Activity activity, String name) {
        // The cast is unchecked, so a wrong T shows up as a ClassCastException at the caller's
        // assignment.
        return (T) shadowOf(webView(activity)).getJavascriptInterface(name);
    }

    /** The one Downloads entry: display name, relative path, IS_PENDING, then its bytes. */
    static List<String> download(Activity activity) throws Exception {
        // The helper reads the first row only: its _ID is appended to the collection URI to open
        // the bytes, and IS_PENDING comes back as a string such as "0".
        try (Cursor c = activity.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, new String[]{
                MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME, MediaStore.Downloads.RELATIVE_PATH,
                MediaStore.Downloads.IS_PENDING}, null, null, null)) {
            assertTrue(c.moveToFirst());
            Uri uri = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, c.getString(0));
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                return List.of(c.getString(1), c.getString(2), c.getString(3), new String(in.readAllBytes(), "UTF-8"));
            }
        }
    }

    static WebResourceRequest request(String url) {
        // Every method of the proxy except isForMainFrame returns the parsed Uri, so only getUrl
        // and isForMainFrame give usable answers.
        return (WebResourceRequest) Proxy.newProxyInstance(MainActivityTest.class.getClassLoader(),
            new Class<?>[]{WebResourceRequest.class},
            (proxy, method, args) -> method.getName().equals("isForMainFrame") ? (Object) true : Uri.parse(url));
    }

    @Test
    public void startWithoutLicenseKeyOpensActivation() {
        // No key is seeded here, so MainActivity finishes and starts ActivationActivity.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(ActivationActivity.class.getName(),
            shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void webViewLoadsVinePageAndInjectsOnAmazonOnly() {
        MainActivity activity = startLicensed().get();
        WebView webView = webView(activity);
        assertTrue(webView.getParent() instanceof SwipeRefreshLayout);
        assertEquals(VINE_URL, shadowOf(webView).getLastLoadedUrl());
        for (String name : new String[]{"gmBridge", "pushBridge", "svFileBridge"}) {
            assertNotNull(name, shadowOf(webView).getJavascriptInterface(name));
        }
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The domain appears only in the query string, which checks that injection and link
        // handling look at the host rather than at any substring.
        String other = "https://example.com/?r=amazon.fr";
        client.onPageFinished(webView, other);
        assertTrue(RecordingWebView.scripts.isEmpty());
        client.onPageFinished(webView, VINE_URL);
        assertEquals(2, RecordingWebView.scripts.size());
        // The first script begins by defining the stored key and device ID as window globals for
        // the page code.
        assertTrue(RecordingWebView.scripts.get(0).contains("window.__svLicenseKey=\"KEY-1\";window.__svDeviceId=\"device-1\";"));
        // False keeps navigation to the Vine URL inside the WebView. True hands another host to an
        // external activity, whose intent data is that URL.
        assertFalse(client.shouldOverrideUrlLoading(webView, request(VINE_URL)));
        assertTrue(client.shouldOverrideUrlLoading(webView, request(other)));
        assertEquals(other, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void mainFrameErrorReloadsOnceAfterDelay() {
        WebView webView = webView(startLicensed().get());
        WebViewClient client = shadowOf(webView).getWebViewClient();
        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() { return -2; }
            @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        };
        // Each round loads about:blank first, so the last loaded URL shows whether a reload
        // happened. The reload fires between 1400 and 1600 ms after the first error, and a second
        // error no longer triggers one.
        for (int retry = 0; retry < 2; retry++) {
            webView.loadUrl("about:blank");
            client.onReceivedError(webView, request(VINE_URL), error);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
            assertEquals("about:blank", shadowOf(webView).getLastLoadedUrl());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertEquals(retry == 0 ? VINE_URL : "about:blank", shadowOf(webView).getLastLoadedUrl());
        }
    }

    @Test
    public void gmBridgeKeepsValuesInPrefs() {
        MainActivity.GMBridge gm = bridge(startLicensed().get(), "gmBridge");
        // An unset key returns the caller's default, and setValue persists the value for later
        // reads.
        assertEquals("[]", gm.getValue("sv_knownIds", "[]"));
        gm.setValue("sv_knownIds", "[\"R1\"]");
        assertEquals("[\"R1\"]", gm.getValue("sv_knownIds", "[]"));
    }

    @Test
    public void pushBridgeNotifiesOnDordezoChannel() {
        MainActivity activity = startLicensed().get();
        // The explicit type witness is needed because T cannot be inferred when the result is used
        // directly as a call target.
        MainActivityTest.<MainActivity.PushBridge>bridge(activity, "pushBridge").showNotification("2 nouveaux articles", "Lampe");
        Notification n = shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("dordezo_push", n.getChannelId());
        assertEquals("2 nouveaux articles", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Lampe", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void fileBridgeSavesIntoDownloadsOrReportsFailure() throws Exception {
        MainActivity activity = startLicensed().get();
        MainActivity.FileBridge files = bridge(activity, "svFileBridge");
        files.saveFile("vine.csv", "id,titre\n", "text/csv");
        // The toast names the app's subfolder of Download.
        assertEquals("📥 Enregistré : Téléchargements/DordeZo/vine.csv", ShadowToast.getTextOfLatestToast());
        List<String> saved = download(activity);
        assertTrue(saved.get(0).startsWith("vine.csv")); // Robolectric's media store adds the extension again
        assertTrue(saved.get(1).startsWith("Download/DordeZo"));
        // IS_PENDING "0" shows the entry was marked complete after writing, and the stored bytes
        // match the text passed in.
        assertEquals(List.of("0", "id,titre\n"), saved.subList(2, 4));

        // Replacing the media provider with one whose insert returns null makes the next save
        // fail. The failure is reported as a toast instead of being thrown into the page.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            @Override public String getType(Uri u) { return null; }
            @Override public Uri insert(Uri u, ContentValues v) { return null; }
            @Override public int delete(Uri u, String s, String[] a) { return 0; }
            @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        files.saveFile("vine.csv", "id", "text/csv");
        assertEquals("❌ Échec de l'export : insert MediaStore a échoué", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileInputHandsChosenFileOrNullToPage() {
        MainActivity activity = startLicensed().get();
        WebView webView = webView(activity);
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT); }
        };
        List<Uri[]> handed = new ArrayList<>();
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // RESULT_OK hands the page an array holding the chosen Uri. RESULT_CANCELED hands it null,
        // even though the result intent still carries data.
        for (int result : new int[]{Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, handed::add, params));
            Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
            shadowOf(activity).receiveResult(chooser, result, new Intent().setData(photo));
        }
        assertArrayEquals(new Uri[]{photo}, handed.get(0));
        assertNull(handed.get(1));
    }

    @Test
    public void pullToRefreshReloadsAndBackGoesBackThenCloses() throws Exception {
        MainActivity activity = startLicensed().get();
        WebView webView = webView(activity);
        // Reflection on SwipeRefreshLayout's private mListener fires the refresh as a swipe would,
        // and it fails if that field is renamed.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(webView.getParent())).onRefresh();
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // With history, back calls goBack and keeps the activity. Without history, back falls
        // through to the default, which finishes the activity.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scanWakeLockHeldUntilDestroy() {
        ActivityController<MainActivity> controller = startLicensed();
        // The wake lock taken during setup must still be held after setup and released once the
        // activity is destroyed.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
