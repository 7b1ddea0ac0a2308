/*
 * Drives MainActivity under Robolectric through launch, splash, offline screen, navigation,
 * loading overlay, clipboard, downloads, file upload, back, network notices, permissions, status
 * bar and the loader store. Each test first calls start or startOnPage, which fill controller, app
 * and web; the other helpers read those fields. Time moves only through idle on the main looper,
 * so every delay a test asserts is reached by summing its idle calls. The shadow WebView never
 * reports loads on its own, so page plays the engine by calling the client's start and finish
 * callbacks.
 */
package com.branenor.otpdesk;

import static com.branenor.otpdesk.Start.idle;
import static com.branenor.otpdesk.Start.launch;
import static com.branenor.otpdesk.Start.launcherIntent;
import static com.branenor.otpdesk.Start.setOnline;
import static com.branenor.otpdesk.Start.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The address the app loads after the splash and when a link to the site's root is tapped.
     */
    private static final String APP = "https://webapp.example/app";

    /**
     * Set by start; a test that calls start twice replaces all three, and helpers then see the
     * newer activity.
     */
    private ActivityController<? extends MainActivity> controller;
    private MainActivity app;
    private WebView web;

    /** Launches the app as the launcher does and lets the bridge's WebView come up. */
    private void start(Intent intent, boolean online) throws Exception {
        // launch sets the network state before setup, so the activity sees it while it is created.
        controller = launch(intent, online);
        app = controller.get();
        // Runs the main-looper tasks due within 100 ms before the bridge's WebView is read.
        idle(100);
        web = app.getBridge().getWebView();
    }

    /** Launches online and passes the splash, so that the web app is loaded and shown. */
    private void startOnPage() throws Exception {
        start(launcherIntent(), true);
        // 2500 ms is past the splash delay, as launchOnlineShowsSplashThenLoadsWebApp shows the
        // app address loaded only after it.
        idle(2500);
        // Without this, the app's client would never learn that the web app finished loading.
        page(APP);
    }

    /** The WebView drives the client through a main-frame load of the URL. */
    private void page(String url) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
    }

    /**
     * A tapped main-frame GET with no redirect and no headers, the shape shouldOverrideUrlLoading
     * and onReceivedError get for a link.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** Calls a method of a JavaScript interface, as the page's script does. */
    private static Object js(WebView view, String name, String method, Object... args) throws Exception {
        // The object the activity registered under this name with addJavascriptInterface, as the
        // shadow recorded it.
        Object target = shadowOf(view).getJavascriptInterface(name);
        // Matches by name only, so with overloads the first public one found is called.
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                // Needed when the interface object's class is anonymous or not public, where
                // reflective calls on its public methods otherwise fail with
                // IllegalAccessException.
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        // No public method of that name, which fails the test.
        throw new NoSuchMethodException(method);
    }

    /** The WebViews that MainActivity adds over the bridge's: the offline screen and the loading overlay. */
    private List<WebView> overlays() {
        List<WebView> found = new ArrayList<>();
        // Only direct children of the content frame are scanned; loadingOverlayTiming expects this
        // list to be empty before the overlay appears.
        ViewGroup content = app.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof WebView) found.add((WebView) content.getChildAt(i));
        }
        return found;
    }

    private WebView offlineView() {
        for (WebView view : overlays()) {
            ShadowWebView.LoadDataWithBaseURL data = shadowOf(view).getLastLoadDataWithBaseURL();
            // The offline screen is found by the title of the HTML it was loaded with; views that
            // never loaded data have null here and are skipped.
            if (data != null && title(data.data).equals("Offline · OTPDesk")) return view;
        }
        return null;
    }

    private boolean offlineShown() {
        WebView view = offlineView();
        // The offline view can stay attached but hidden after recovery, so visibility decides, not
        // presence.
        return view != null && view.getVisibility() == View.VISIBLE;
    }

    private boolean lightStatusBarIcons() {
        WindowInsetsControllerCompat controller =
            WindowCompat.getInsetsController(app.getWindow(), app.getWindow().getDecorView());
        // A true "appearance light status bars" means dark icons for a light bar, so the negation
        // reports light icons.
        return !controller.isAppearanceLightStatusBars();
    }

    @Test
    public void launchOnlineShowsSplashThenLoadsWebApp() throws Exception {
        start(launcherIntent(), true);
        ShadowWebView.LoadDataWithBaseURL splash = shadowOf(web).getLastLoadDataWithBaseURL();
        assertEquals("OTPDesk · Welcome", title(splash.data));
        assertEquals("file:///android_asset/public/", splash.baseUrl);
        // Right after launch only the splash is in, and the app address is not yet loaded.
        assertNotEquals(APP, shadowOf(web).getLastLoadedUrl());
        idle(2500);
        assertEquals(APP, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void launchWithoutNetworkShowsOfflineScreen() throws Exception {
        start(launcherIntent(), false);
        idle(2500);
        assertTrue(offlineShown());
        // With no internet the app address is never requested; the offline screen replaces it.
        assertNotEquals(APP, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void webLinkLoadsDirectlyAndOtherSchemesStartWithSplash() throws Exception {
        // An https link to the app's host opens directly: the URL is loaded and no splash data is
        // loaded at all.
        start(new Intent(launcherIntent()).setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse("https://webapp.example/otp/42")), true);
        assertEquals("https://webapp.example/otp/42", shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(web).getLastLoadDataWithBaseURL());

        // A link with another scheme falls back to the normal start through the splash.
        start(new Intent(launcherIntent()).setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse("otpdesk://x")), true);
        assertEquals("OTPDesk · Welcome", title(shadowOf(web).getLastLoadDataWithBaseURL().data));
    }

    @Test
    public void tryAgainReloadsTheFailedPageOrSaysStillOffline() throws Exception {
        start(launcherIntent(), false);
        idle(2500);
        WebView offline = offlineView();
        // While still offline, retry only shows a toast and loads nothing.
        js(offline, "App", "retry");
        assertEquals("Still No Internet - Check your connection", ShadowToast.getTextOfLatestToast());

        setOnline(true);
        js(offline, "App", "retry");
        // Lets the reload that retry posts run before the loaded URL is checked.
        idle(10);
        assertEquals(APP, shadowOf(web).getLastLoadedUrl());
        page(APP);
        // After the load finishes, 1000 ms is enough for the offline screen to be hidden.
        idle(1000);
        assertFalse(offlineShown());
    }

    @Test
    public void secondRetryIsIgnoredAndARefreshWithNoPageTimesOut() throws Exception {
        start(launcherIntent(), false);
        idle(2500);
        setOnline(true);
        // page is never called, so the reload this retry starts never reports finished.
        js(offlineView(), "App", "retry");
        idle(10_000);
        // The second retry comes 10 s later, with that refresh still unfinished; the timeout toast
        // seen 5 s after it is the last one shown.
        js(offlineView(), "App", "retry");
        idle(5_000);
        assertEquals("Refresh timed out", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void navigationRules() throws Exception {
        startOnPage();
        WebViewClient client = shadowOf(web).getWebViewClient();

        // The bare origin is handled by the app itself and sends the WebView back to the app
        // address.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://webapp.example/")));
        assertEquals(APP, shadowOf(web).getLastLoadedUrl());

        // tel: links leave the WebView: a VIEW intent with the same data is started and the page
        // stays put.
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:+15550100")));
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals("tel:+15550100", dial.getDataString());
        assertEquals(APP, shadowOf(web).getLastLoadedUrl());

        // A path on the app's host returns false, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://webapp.example/otp")));
        // A main-frame load error, even with a null error object, brings up the offline screen.
        client.onReceivedError(web, request("https://webapp.example/otp"), null);
        assertTrue(offlineShown());

        page(APP);
        setOnline(false);
        // Once offline, a link on the app's host is taken over and the offline screen shown
        // instead of loading.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://webapp.example/help")));
        assertTrue(offlineShown());
    }

    @Test
    public void loadingOverlayTiming() throws Exception {
        start(launcherIntent(), true);
        idle(2500);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The first load of the app address after the splash shows no overlay even after 200 ms.
        client.onPageStarted(web, APP, null);
        idle(200);
        assertTrue(overlays().isEmpty());
        // Finishing this load makes the next start a fresh one.
        client.onPageFinished(web, APP);

        // A later page start gets the overlay at exactly 180 ms: none at 179, present at 180.
        client.onPageStarted(web, "https://webapp.example/otp", null);
        idle(179);
        assertTrue(overlays().isEmpty());
        idle(1);
        // The overlay is reused, so this same instance is checked through the rest of the test.
        WebView overlay = overlays().get(0);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        idle(100);
        // Finished at 280 ms after the start; the overlay is still visible 349 ms later and gone
        // 250 ms after that.
        client.onPageFinished(web, "https://webapp.example/otp");
        idle(349);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        idle(1 + 250);
        assertEquals(View.GONE, overlay.getVisibility());

        // A page that never finishes keeps the overlay from 180 ms to at least 19 980 ms, and it
        // is gone by 20 230 ms.
        client.onPageStarted(web, "https://webapp.example/slow", null);
        idle(180);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        idle(19_800);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        idle(250);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void clipboardBridge() throws Exception {
        startOnPage();
        // copy puts the text on the system clipboard and shows a toast; paste then returns the
        // same text.
        js(web, "AndroidClipboard", "copy", "482913");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("482913", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to clipboard", ShadowToast.getTextOfLatestToast());
        assertEquals("482913", js(web, "AndroidClipboard", "paste"));

        // Once a page on another host starts, paste returns an empty string instead of the clip.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://other.example/app", null);
        assertEquals("", js(web, "AndroidClipboard", "paste"));
    }

    @Test
    public void downloadIsEnqueuedIntoDownloads() throws Exception {
        startOnPage();
        // The cookie set for the app address must travel with the download as a Cookie header.
        CookieManager.getInstance().setCookie(APP, "session=abc");
        shadowOf(web).getDownloadListener().onDownloadStart("https://webapp.example/files/codes.pdf",
            "UA", "attachment; filename=\"codes.pdf\"", "application/pdf", 1024);
        ShadowDownloadManager dm = shadowOf((android.app.DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, dm.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(dm.getRequest(0));
        assertEquals("https://webapp.example/files/codes.pdf", request.getUri().toString());
        // The file name comes from the Content-Disposition header and the file goes to the public
        // Download folder.
        assertTrue(request.getDestination().toString().endsWith("/Download/codes.pdf"));
        assertEquals("Downloading: codes.pdf", ShadowToast.getTextOfLatestToast());
        assertTrue(request.getRequestHeaders().contains(Pair.create("Cookie", "session=abc")));

        // A blob download that the download manager refuses, with no app to view it.
        shadowOf(app.getApplication()).checkActivities(true);
        shadowOf(web).getDownloadListener().onDownloadStart("blob:https://webapp.example/5f1c",
            "UA", "attachment; filename=\"codes.csv\"", "text/csv", 64);
        // The blob URL is not enqueued, the count stays 1, and nothing thrown escapes
        // onDownloadStart.
        assertEquals(1, dm.getRequestCount());
    }

    @Test
    public void fileUploadReturnsPickedFilesOrNoneOnCancel() throws Exception {
        startOnPage();
        List<Uri[]> received = new ArrayList<>();
        ValueCallback<Uri[]> callback = received::add;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();

        // true means the app keeps the callback and answers it later from the chooser's result.
        assertTrue(chrome.onShowFileChooser(web, callback, params));
        ShadowActivity.IntentForResult chooser = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        ClipData picked = ClipData.newRawUri("", Uri.parse("content://media/1"));
        picked.addItem(new ClipData.Item(Uri.parse("content://media/2")));
        Intent result = new Intent();
        result.setClipData(picked);
        shadowOf(app).receiveResult(chooser.intent, Activity.RESULT_OK, result);
        // Both URIs come from the result's ClipData, so a multiple pick yields an array of 2.
        assertEquals(2, received.get(0).length);

        // The same callback is reused; the app must answer each chooser exactly once.
        chrome.onShowFileChooser(web, callback, params);
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent,
            Activity.RESULT_CANCELED, null);
        // A cancelled chooser gives null, not an empty array.
        assertNull(received.get(1));
    }

    @Test
    public void backGoesToThePreviousWebPageOrLeaves() throws Exception {
        startOnPage();
        // The engine's history: the splash (a data page), the web app, then a page of it.
        shadowOf(web).pushEntryToHistory("about:blank");
        shadowOf(web).pushEntryToHistory(APP);
        shadowOf(web).pushEntryToHistory("https://webapp.example/otp");
        // The entry before the current one is a web page, so back moves there and the activity
        // stays.
        app.onBackPressed();
        assertEquals(APP, web.getUrl());
        assertFalse(app.isFinishing());

        // Before the app address is only the about:blank entry, so back leaves the activity
        // instead of going there.
        app.onBackPressed();
        assertTrue(app.isFinishing());
    }

    @Test
    public void networkNotices() throws Exception {
        start(launcherIntent(), false);
        idle(2500);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every registered callback is told, since the test does not pick out the app's own.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(cm.getActiveNetwork());
        }
        assertEquals("Connection lost", ShadowToast.getTextOfLatestToast());
        setOnline(true);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(cm.getActiveNetwork());
        }
        assertEquals("Back online - Tap Try Again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startAsksForNotificationPermission() throws Exception {
        start(launcherIntent(), true);
        // Setup asks for the notification permission alone, in one request.
        assertEquals(List.of(android.Manifest.permission.POST_NOTIFICATIONS),
            List.of(shadowOf(app).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void statusBarIconsFollowTheSurface() throws Exception {
        start(launcherIntent(), true);
        // Over the splash the status bar icons are light.
        assertTrue(lightStatusBarIcons());
        idle(2500);
        page(APP);
        // Over the loaded web app they are dark.
        assertFalse(lightStatusBarIcons());

        // Forcing light icons and then pausing and resuming shows that resume applies the
        // surface's icon colour again.
        WindowCompat.getInsetsController(app.getWindow(), app.getWindow().getDecorView())
            .setAppearanceLightStatusBars(false);
        controller.pause().resume();
        assertFalse(lightStatusBarIcons());
    }

    @Test
    public void loaderStoreKeepsCleanSpecsAndEvictsTheOldest() throws Exception {
        start(launcherIntent(), true);
        SharedPreferences prefs = app.getSharedPreferences("loader_blocks", Context.MODE_PRIVATE);
        // Keys are stored as "b:" plus the key, and the surrounding JSON quotes are removed from
        // the value.
        app.loaderStore("k0", "\"hero:1,list:3\"");
        assertEquals("hero:1,list:3", prefs.getString("b:k0", null));
        // A spec with a capital letter and a semicolon is refused, and nothing is stored.
        app.loaderStore("bad", "Hero:1;drop");
        assertFalse(prefs.contains("b:bad"));

        // 25 accepted stores in all: k0, the oldest, is dropped while k1 and k24 remain.
        for (int i = 1; i <= 24; i++) app.loaderStore("k" + i, "row:" + i);
        assertFalse(prefs.contains("b:k0"));
        assertTrue(prefs.contains("b:k1"));
        assertTrue(prefs.contains("b:k24"));
    }
}
