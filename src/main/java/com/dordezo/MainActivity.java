/*
 * Hosts a full-screen WebView that opens a fixed start page inside a pull-to-refresh container.
 * Each time a page on an amazon.fr host finishes loading, it injects two bundled asset scripts,
 * each preceded by a small GM_* compatibility layer. The layer and the scripts reach native code
 * through three JavaScript bridges: string storage in the app's preferences, system notifications,
 * and text-file export to Downloads. When no license key is stored, onCreate hands off to the
 * activation screen and returns early, leaving webView null; the back and destroy handlers allow
 * for that. A partial wake lock taken at start is released in onDestroy.
 */
package com.dordezo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    private static final String VINE_URL = "https://www.amazon.fr/vine/vine-items?queue=potluck";
    private static final String CHANNEL_ID = "dordezo_push";

    private WebView webView;
    private SwipeRefreshLayout swipeRefresh;
    private SharedPreferences prefs;
    private PowerManager.WakeLock wakeLock;

    // Retry limité à 1
    private int loadRetryCount = 0;
    /**
     * Caps onReceivedError at one delayed reload. The count goes back to 0 only after an amazon.fr
     * page finishes, so a second failure in a row is not retried.
     */
    private static final int MAX_RETRIES = 1;

    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Registered in a field initializer so it exists before the activity is started, as the result
     * API requires. A null array tells the WebView the chooser was cancelled. Clearing
     * filePathCallback afterwards makes sure the pending callback is answered only once.
     */
    private final ActivityResultLauncher<Intent> fileChooserLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
        result -> {
            if (filePathCallback == null) return;
            Uri[] uris = null;
            // Only the single URI in getData() is read. Any other outcome, such as a cancel or an
            // empty result, falls through with uris still null.
            if (result.getResultCode() == RESULT_OK && result.getData() != null && result.getData().getData() != null) {
                uris = new Uri[]{ result.getData().getData() };
            }
            filePathCallback.onReceiveValue(uris);
            filePathCallback = null;
        });

    // Launcher pour la permission stockage (Android < 10)
    private final ActivityResultLauncher<String> storagePermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
        granted -> {
            if (!granted) android.widget.Toast.makeText(this,
                "❌ Permission stockage refusée — export impossible",
                android.widget.Toast.LENGTH_LONG).show();
        });

    /**
     * Backs the shim's GM_getValue and GM_setValue with string entries in the same preferences
     * file that holds sv_licenseKey and sv_deviceId. apply() writes to disk asynchronously, but a
     * read right after the write already sees the new value in memory.
     */
    public static class GMBridge {
        private final SharedPreferences prefs;
        public GMBridge(SharedPreferences prefs) { this.prefs = prefs; }

        @JavascriptInterface
        public String getValue(String key, String def) { return prefs.getString(key, def); }

        @JavascriptInterface
        public void setValue(String key, String value) { prefs.edit().putString(key, value).apply(); }
    }

    public static class PushBridge {
        private final MainActivity activity;
        public PushBridge(MainActivity activity) { this.activity = activity; }

        /**
         * Bridge methods are called off the UI thread, so the notification is built on the UI
         * thread. That also keeps every increment of notifId on that single thread.
         */
        @JavascriptInterface
        public void showNotification(String title, String body) {
            activity.runOnUiThread(() -> buildNotification(title, body));
        }

        private void buildNotification(String title, String body) {
            // Every notification uses request code 0 with FLAG_UPDATE_CURRENT, so all of them
            // share one PendingIntent. SINGLE_TOP reuses this activity when it is already on top
            // instead of stacking a new one. FLAG_IMMUTABLE is required on Android 12 and later.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(activity, MainActivity.CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(
                        activity, 0,
                        new Intent(activity, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

            // notifId++ gives each notification a new id, so a new one does not replace an earlier
            // one still shown.
            activity.getSystemService(NotificationManager.class)
                .notify(MainActivity.notifId++, builder.build());
        }
    }

    public static class FileBridge {
        private final MainActivity activity;
        public FileBridge(MainActivity activity) { this.activity = activity; }

        @JavascriptInterface
        public void saveFile(String filename, String content, String mimeType) {
            // Export touches the content resolver and shows toasts, so it is moved from the bridge
            // thread to the UI thread.
            activity.runOnUiThread(() -> activity.saveExportFile(filename, content, mimeType));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opened before the license check because that check reads from it, and the GM bridge and
        // injectScript use the same instance.
        prefs = getSharedPreferences("dordezo", MODE_PRIVATE);
        createNotificationChannel();

        // WakeLock géré via PowerManager
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DordeZo::ScanWakeLock");
            // 12 * 60 * 60 * 1000 = 43,200,000 ms. The lock releases itself after that even if
            // onDestroy never runs. It is taken before the license check, so it is also held while
            // the activation hand-off finishes this activity.
            wakeLock.acquire(12 * 60 * 60 * 1000L); // 12h max
        } catch (Exception e) {
            Log.e("DordeZo", "WakeLock acquire failed: " + e.getMessage());
        }

        // With no license key, the rest of setup is skipped, so webView stays null for
        // onBackPressed and onDestroy.
        if (prefs.getString("sv_licenseKey", "").isEmpty()) {
            startActivity(new Intent(this, ActivationActivity.class));
            finish();
            return;
        }

        // Layout WebView
        webView = new WebView(this);

        // SwipeRefreshLayout : refresh uniquement depuis le haut de page
        swipeRefresh = new SwipeRefreshLayout(this) {
            // Lets the pull gesture start only when the page is scrolled to the very top (scrollY
            // 0). Anywhere lower, the swipe scrolls the page.
            @Override public boolean canChildScrollUp() {
                return webView != null && webView.getScrollY() > 0;
            }
        };
        webView.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        swipeRefresh.addView(webView);
        swipeRefresh.setOnRefreshListener(() -> reloadPage());
        setContentView(swipeRefresh);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        settings.setUserAgentString(
            settings.getUserAgentString()
                .replace("; wv", "") // supprime le flag WebView
        );

        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        // The names passed here become the globals gmBridge and pushBridge that the shim calls,
        // and svFileBridge for the injected scripts.
        webView.addJavascriptInterface(new GMBridge(prefs), "gmBridge");
        webView.addJavascriptInterface(new PushBridge(this), "pushBridge");
        webView.addJavascriptInterface(new FileBridge(this), "svFileBridge");

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView w, ValueCallback<Uri[]> cb,
                                             FileChooserParams params) {
                // Stored before launching so the result lambda can reply. If the launch throws,
                // returning false lets the WebView treat the request as cancelled.
                filePathCallback = cb;
                Intent intent = params.createIntent();
                try {
                    fileChooserLauncher.launch(intent);
                } catch (Exception e) {
                    filePathCallback = null;
                    return false;
                }
                return true;
            }
        });

        // WebViewClient unique, avec retry intégré
        webView.setWebViewClient(new WebViewClient() {
            private void reloadVineUrl() { webView.loadUrl(VINE_URL); }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                // Sub-frame loads and main-frame loads on amazon.fr hosts stay in the WebView. Any
                // other main-frame link is handed to an external app. It returns true even when no
                // app can open it, so that link is simply not followed.
                if (!req.isForMainFrame() || isAmazonFr(req.getUrl())) return false;
                try { startActivity(new Intent(Intent.ACTION_VIEW, req.getUrl())); }
                catch (android.content.ActivityNotFoundException e) { /* aucune app pour ce lien */ }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Clears the pull-to-refresh spinner started by reloadPage.
                swipeRefresh.setRefreshing(false);
                // Injection runs again on every finished amazon.fr page, because each navigation
                // starts a fresh JavaScript context. The main script goes in before the comment
                // script. Cookies are flushed for every page so the login survives if the process
                // is killed.
                if (isAmazonFr(Uri.parse(url))) {
                    injectScript();
                    injectCommentScript();
                    loadRetryCount = 0;
                }
                CookieManager.getInstance().flush();
            }

            @Override
            public void onReceivedError(WebView v, WebResourceRequest req, WebResourceError err) {
                super.onReceivedError(v, req, err);
                // Only main-frame errors count. The retry after 1500 ms loads the fixed start
                // page, not the URL that failed.
                if (req.isForMainFrame() && loadRetryCount < MAX_RETRIES) {
                    loadRetryCount++;
                    new android.os.Handler(android.os.Looper.getMainLooper())
                        .postDelayed(this::reloadVineUrl, 1500);
                }
            }
        });

        // Charge directement la page Vine potluck
        webView.loadUrl(VINE_URL);
    }

    // Bridges et scripts injectés : pages d'amazon.fr seulement
    private static boolean isAmazonFr(Uri url) {
        return url.getHost() != null && ("." + url.getHost()).endsWith(".amazon.fr");
    }

    private void injectCommentScript() {
        try { webView.evaluateJavascript(gmShim() + readAsset("dordezo-comment-inject.js"), null); }
        catch (IOException e) { e.printStackTrace(); }
    }

    // Shim de l'API Tampermonkey (GM_*) pour les scripts injectés
    private String gmShim() {
        // The typeof guard skips the whole block when GM_getValue already exists. Both inject
        // methods prepend this text, so the second injection on the same page keeps the first
        // definitions. GM_getValue sends the default as a string or null and returns the stored
        // string. So GM_setValue('n', 5) followed by GM_getValue('n', 0) yields "5", not 5, and
        // objects come back as JSON text. GM_xmlhttpRequest sends cookies only when the URL
        // contains "amazon.". A timeout aborts the fetch and calls ontimeout, but not onerror. The
        // clipboard and menu stubs accept calls and do nothing, so scripts calling them do not
        // throw.
        return "if(typeof GM_getValue==='undefined'){" +
            "  var GM_info={script:{name:'DordeZo',version:'android'}};" +
            "  function GM_getValue(k,d){try{var jd=(d===undefined||d===null)?null:String(d);var v=gmBridge.getValue(k,jd);return v===null?d:v;}catch(e){return d;}}" +
            "  function GM_setValue(k,v){try{gmBridge.setValue(k,typeof v==='object'?JSON.stringify(v):String(v));}catch(e){}}" +
            "  function GM_xmlhttpRequest(o){" +
            "    var c=new AbortController();" +
            "    var t=o.timeout?setTimeout(function(){c.abort();if(o.ontimeout)o.ontimeout()},o.timeout):null;" +
            "    var isAmz=o.url&&o.url.indexOf('amazon.')>=0;" +
            "    fetch(o.url,{method:o.method||'GET',headers:o.headers||{},signal:c.signal,credentials:isAmz?'include':'omit',body:o.data||undefined})" +
            "    .then(function(r){if(t)clearTimeout(t);return r.text().then(function(x){if(o.onload)o.onload({status:r.status,responseText:x,finalUrl:r.url,responseURL:r.url});})})" +
            "    .catch(function(e){if(t)clearTimeout(t);if(e.name!=='AbortError'&&o.onerror)o.onerror(e);});" +
            "  }" +
            "  function GM_notification(o){" +
            "    if(typeof o==='string')o={text:o};" +
            "    try{pushBridge.showNotification(o.title||'DordeZo',o.text||'');}catch(e){}" +
            "  }" +
            "  function GM_addStyle(c){var s=document.createElement('style');s.textContent=c;(document.head||document.documentElement).appendChild(s);}" +
            "  function GM_setClipboard(){}" +
            "  function GM_registerMenuCommand(){}" +
            "}";
    }

    /**
     * Concatenated into one evaluateJavascript so the window.__sv* globals are set before the
     * script's first line runs. JSONObject.quote escapes the stored strings into valid JavaScript
     * string literals. A missing key becomes "".
     */
    private void injectScript() {
        try {
            String script = readAsset("dordezo-inject.js");

            // Injection licence + script en un seul evaluateJavascript
            String preload =
                "window.__svLicenseKey=" + JSONObject.quote(prefs.getString("sv_licenseKey","")) + ";" +
                "window.__svDeviceId="   + JSONObject.quote(prefs.getString("sv_deviceId","")) + ";" +
                "window.__svLicenseValid=true;" +
                "window.__svPlatform='android';"; // les scripts peuvent détecter l'env Android

            webView.evaluateJavascript(gmShim() + preload + script, null);
        } catch (IOException e) { e.printStackTrace(); }
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView history and only leaves the activity once no earlier page
        // remains. The null check covers the unlicensed early return.
        if (webView != null && webView.canGoBack()) webView.goBack();
        else super.onBackPressed();
    }

    private void reloadPage() { webView.reload(); }

    /**
     * Static, so ids keep rising across activity instances in the same process. They start again
     * from 1 in a new process.
     */
    private static int notifId = 1;

    /**
     * Called on every onCreate. Creating a channel whose id already exists does not add a second
     * one, and the importance the user set on it is kept.
     */
    private void createNotificationChannel() {
        NotificationChannel ch = new NotificationChannel(
            CHANNEL_ID, "DordeZo Notifications",
            NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("Notifications de commande DordeZo Pro");
        ch.enableVibration(true);
        getSystemService(NotificationManager.class).createNotificationChannel(ch);
    }

    /**
     * Exporte un fichier dans Téléchargements/DordeZo/ :
     * via MediaStore Downloads sur Android 10+, dossier Téléchargements public sinon.
     */
    private void saveExportFile(String filename, String content, String mimeType) {
        // The string is written as UTF-8 on both storage paths.
        byte[] bytes = content.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                // Android 10+ : MediaStore Downloads (visible dans gestionnaire de fichiers)
                ContentValues v = new ContentValues();
                v.put(MediaStore.Downloads.DISPLAY_NAME, filename);
                v.put(MediaStore.Downloads.MIME_TYPE, mimeType);
                v.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/DordeZo");
                // IS_PENDING 1 keeps the new entry hidden from other apps until the bytes are
                // written and it is set back to 0.
                v.put(MediaStore.Downloads.IS_PENDING, 1);

                Uri uri = getContentResolver().insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
                if (uri == null) throw new IOException("insert MediaStore a échoué");

                try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                    os.write(bytes);
                }
                v.clear();
                v.put(MediaStore.Downloads.IS_PENDING, 0);
                getContentResolver().update(uri, v, null, null);
            } else {
                // Android <10 : dossier Téléchargements public
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    // The export is not retried after the grant. The user has to start it again,
                    // as the toast says. A denial shows the toast from storagePermissionLauncher.
                    storagePermissionLauncher.launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    android.widget.Toast.makeText(this, "Autorise l'accès au stockage puis relance l'export",
                        android.widget.Toast.LENGTH_LONG).show();
                    return;
                }
                File dir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS), "DordeZo");
                //noinspection ResultOfMethodCallIgnored
                if (!dir.exists()) dir.mkdirs();
                File outFile = new File(dir, filename);
                String dirPath = dir.getCanonicalPath() + File.separator;
                // Canonical paths resolve "..". For example, a filename of "../x.txt" resolves to
                // the Downloads folder itself, which does not start with ".../DordeZo/". It is
                // rejected and reported through the failure toast.
                if (!outFile.getCanonicalPath().startsWith(dirPath)) {
                    throw new IOException("nom de fichier invalide : " + filename);
                }
                // If mkdirs failed, opening the stream throws IOException, which ends in the same
                // failure toast.
                try (FileOutputStream fos = new FileOutputStream(outFile)) {
                    fos.write(bytes);
                }
            }
            android.widget.Toast.makeText(this,
                "📥 Enregistré : Téléchargements/DordeZo/" + filename,
                android.widget.Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            android.widget.Toast.makeText(this,
                "❌ Échec de l'export : " + e.getMessage(),
                android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Android's default charset is UTF-8. Every line, including the last, ends in '\n', whatever
     * line endings the asset used.
     */
    private String readAsset(String name) throws IOException {
        InputStream is = getAssets().open(name);
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) sb.append(line).append('\n');
        reader.close();
        return sb.toString();
    }

    @Override
    public void onDestroy() {
        // flush cookies à la destruction
        CookieManager.getInstance().flush();
        // destroy comes after the flush so cookies set by the last page are kept. The null check
        // covers an activity that finished before building its WebView.
        if (webView != null) webView.destroy();
        // isHeld guards against the lock having already expired after its 12-hour timeout.
        // Releasing an unheld lock would throw.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        super.onDestroy();
    }
}
