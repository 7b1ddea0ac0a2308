/*
 * Hosts a web app in the Capacitor bridge's WebView and lays three native screens over it: a local
 * splash page before the first load, a delayed loading overlay for later navigations, and an
 * offline page with a retry button. onCreate waits for the bridge WebView and configures it. It
 * then either shows the splash and loads the target after a pause, or loads a deep-link address
 * directly. The WebView client callbacks drive two main-thread state machines, one for the overlay
 * and one for pull-to-refresh, which share isOffline, contentSurface and the URL fields. Every
 * screen change goes through applyActiveSurface, which keeps the bars transparent and picks icon
 * contrast from the surface colour.
 */
package com.branenor.otpdesk;

import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.getcapacitor.BridgeActivity;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * MainActivity — Capacitor BridgeActivity hosting the web app, with a local
 * splash page, a native loading overlay and an offline screen.
 *
 * State machine (L_*) coordinates grace timer, min visible time, and hiding.
 * Pull-to-refresh (R_*) is state-driven and generation-guarded.
 */
public class MainActivity extends BridgeActivity {

    private static final String APP_NAME = "OTPDesk";
    /**
     * Start page of the web app; its origin also anchors relative block rules and the paste origin
     * check, and onCreate compares against it to choose the splash path.
     */
    private static final String TARGET_URL = "https://webapp.example/app";

    private static final boolean ENABLE_SPLASH = true;
    /**
     * Splash time in milliseconds; onCreate waits this plus 500 ms, so 2500 ms, before loading the
     * target.
     */
    private static final int SPLASH_DELAY = 2000;

    private static final boolean ENABLE_ADMOB = false;
    private static final String ADMOB_BANNER_ID = "";
    private static final String ADMOB_INTERSTITIAL_ID = "";
    private static final String ADMOB_REWARDED_ID = "";

    private static final boolean ENABLE_DEEP_LINKING = false;
    private static final String DEEP_LINK_SCHEME = "";
    private static final String DEEP_LINK_HOST = "";

    private static final boolean ENABLE_PULL_REFRESH = false;

    private static final String SPLASH_START     = "#0b2e22";
    private static final String SPLASH_END       = "#14563c";
    /**
     * Applied to the bars and the WebView background while the splash shows; it must be a #rrggbb
     * value, since applyActiveSurface replaces anything else with LIVE_SURFACE.
     */
    private static final String SPLASH_SURFACE   = "#0b2e22";
    private static final String STATUS_BAR_MODE  = "native";
    private static final String STATUS_BAR_CUSTOM = "";
    private static final boolean APP_FULLSCREEN  = false;
    private static final String SPLASH_LOADER_TYPE = "dots";

    /**
     * Spinner colour for pull-to-refresh; setupPullToRefresh falls back to the same literal if
     * parsing fails.
     */
    private static final String UI_ACCENT_COLOR = "#14563c";
    private static final boolean LOADER_ADAPTIVE = false;
    /**
     * Surface for ordinary web pages, and the fallback for any colour that fails the #rrggbb
     * check.
     */
    private static final String LIVE_SURFACE = "#ffffff";

    // ── The loader spec token ─────────────────────────────────────────────
    private static final String LOADER_BLOCKS_TOKEN = "LOADER_BLOCKS_SPEC";
    // ── Centralised loader tunables ───────────────────────────────────────
    private static final int LOADER_DELAY_MS = 180;
    /**
     * Watchdog that retires the overlay after 20 s even if no finish or 100% progress arrives; the
     * 180 ms grace delay above keeps fast loads from showing the overlay at all.
     */
    private static final int LOADER_TIMEOUT_MS = 20000;
    /**
     * Once revealed, the overlay stays at least this long so it doesn't flash on and off.
     */
    private static final int LOADER_MIN_VISIBLE_MS = 450;
    private static final String LOADER_PREFS = "loader_blocks";
    /**
     * Cap on stored loader specs in the LOADER_PREFS file; loaderStore evicts the oldest entry
     * beyond it.
     */
    private static final int LOADER_PREFS_MAX = 24;
    /**
     * Overlay page: a centred spinner on a transparent body that follows the system dark-mode and
     * reduced-motion settings, plus a global __loaderProgress function that loaderProgressJs calls
     * by name.
     */
    private static final String LOADER_HTML = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">\n<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no,viewport-fit=cover\">\n<style>\n*{margin:0;padding:0;box-sizing:border-box}\nhtml,body{width:100%;height:100%;overflow:hidden;background:transparent}\n:root{\n--loader-accent:#14563c;\n--loader-bg:#ffffff;\n--loader-scrim:#ffffff;\n--loader-puck:rgba(255,255,255,0.86);\n--loader-track:rgba(0,0,0,0.10);\n--loader-shadow:0 8px 24px rgba(20,22,26,0.18);\n--loader-ink:#1f2328;\n--loader-skel:#e4e6e9;\n--loader-sheen:rgba(255,255,255,0.55)\n}\n@media(prefers-color-scheme:dark){:root{\n--loader-scrim:#15171a;\n--loader-puck:rgba(28,30,34,0.88);\n--loader-track:rgba(255,255,255,0.14);\n--loader-shadow:0 8px 24px rgba(0,0,0,0.45);\n--loader-ink:#e8eaed;\n--loader-skel:#26292d;\n--loader-sheen:rgba(255,255,255,0.06)\n}}\nbody{font-family:-apple-system,BlinkMacSystemFont,\"Segoe UI\",Roboto,Helvetica,Arial,sans-serif;-webkit-user-select:none;user-select:none;-webkit-tap-highlight-color:transparent}\n.wrap{position:fixed;top:0;right:0;bottom:0;left:0;display:flex;align-items:center;justify-content:center}\n.fade{opacity:0;animation:loaderIn 160ms ease-out forwards}\n@keyframes loaderIn{to{opacity:1}}\n.puck{width:64px;height:64px;border-radius:16px;background:var(--loader-puck);box-shadow:var(--loader-shadow);display:flex;align-items:center;justify-content:center;opacity:0;transform:scale(.94);animation:puckIn 160ms ease-out forwards}\n.puck--lg{width:72px;height:72px;border-radius:18px;position:relative}\n@keyframes puckIn{to{opacity:1;transform:scale(1)}}\n.ring{display:block;transform-origin:50% 50%}\n.ring--spin{animation:loaderSpin 900ms linear infinite}\n.trk{fill:none;stroke:var(--loader-track)}\n.arc{fill:none;stroke:var(--loader-accent);stroke-linecap:round}\n@keyframes loaderSpin{to{transform:rotate(360deg)}}\n@keyframes loaderArcPulse{0%,100%{opacity:1}50%{opacity:.25}}\n@media(prefers-reduced-motion:reduce){\n.puck{animation:none;opacity:1;transform:none}\n.ring--spin{animation:none}\n.ring--spin .arc{animation:loaderArcPulse 1400ms ease-in-out infinite}\n}\n</style></head><body><div class=\"wrap\"><div class=\"puck\"><svg class=\"ring ring--spin\" width=\"44\" height=\"44\" viewBox=\"0 0 44 44\"><circle class=\"trk\" cx=\"22\" cy=\"22\" r=\"20.5\" stroke-width=\"3\"/><circle class=\"arc\" cx=\"22\" cy=\"22\" r=\"20.5\" stroke-width=\"3\" stroke-dasharray=\"32.20 96.61\"/></svg></div></div><script>window.__loaderProgress=function(){};</script></body></html>";

    // ── Request codes ─────────────────────────────────────────────────────
    private static final int FILE_CHOOSER_REQUEST_CODE = 1001;

    // ── Runtime permission codes ──────────────────────────────────────────
    private static final int PERMISSION_REQUEST_CODE = 2001;

    private static final String LOADER_FINGERPRINT = "";

    /**
     * Surface applied while the overlay is visible; loaderSurface picks one by night mode, and
     * showLoadingOverlay compares the active surface against it to decide what to restore later.
     */
    private static final String LOADER_DARK_SURFACE = "#ffffff";
    private static final String LOADER_LIGHT_SURFACE = "#ffffff";

    /**
     * Offline screen surface by night mode; showOffline makes it both the active and the
     * remembered surface.
     */
    private static final String OFFLINE_LIGHT_SURFACE = "#f4f4f5";
    private static final String OFFLINE_DARK_SURFACE = "#121417";

    /**
     * Parallel arrays, so both need the same length: a navigation whose canonical URL equals
     * pattern i is redirected to target i. Entries may be absolute or root-relative paths resolved
     * against TARGET_URL's origin.
     */
    private static final String[] URL_BLOCK_PATTERNS = { "/" };
    private static final String[] URL_BLOCK_TARGETS  = { "/app" };

    /**
     * The bridge's WebView, null until the delayed setup in onCreate runs; most methods return
     * early while it is null.
     */
    private WebView webView;
    private View statusBarScrim;
    /**
     * True while the offline page is the active screen. It suppresses the overlay, custom back
     * navigation and onPageFinished handling, and is cleared by a page finish that gets through or
     * by a retry that finds a network.
     */
    private boolean isOffline = false;
    private boolean isFirstLoad = true;
    /**
     * Last http(s) address loaded or finished; showOffline() with no argument offers it as the
     * retry target.
     */
    private String lastUrl = TARGET_URL;
    /**
     * Address an offline retry reloads; only http or https values replace it.
     */
    private String offlineRetryUrl = TARGET_URL;
    /**
     * Web URL taken from the launch intent, consumed once when the WebView is ready.
     */
    private String pendingDeepLink = null;
    /**
     * activeSurface is the colour the bars were last set for. contentSurface is the colour to
     * return to when the overlay or a refresh ends, so the loader's own colour never sticks.
     */
    private String activeSurface = SPLASH_SURFACE;
    private String contentSurface = SPLASH_SURFACE;
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Callback of the one open file chooser; it is answered exactly once, either in
     * onActivityResult or with null when superseded or when the chooser cannot start.
     */
    private ValueCallback<Uri[]> pendingFileCallback = null;
    /**
     * Written on the UI thread in onPageStarted and read by paste on the JavaScript bridge thread,
     * hence volatile.
     */
    private volatile String bridgePageUrl = null;
    private Uri pendingCameraUri = null;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Created on the first offline event and reused afterwards.
     */
    private WebView offlineView;

    // ── Native loader state ───────────────────────────────────────────────
    private Handler loaderHandler;
    private WebView loaderView;
    /**
     * One of the L_* values. A navigation moves HIDDEN to ARMED, the grace delay moves ARMED to
     * VISIBLE, a hide moves VISIBLE to LINGERING while the minimum time runs out, and loaderFinish
     * returns any state to HIDDEN.
     */
    private int loaderState = L_HIDDEN;
    /**
     * Uptime at which the overlay became visible, 0 otherwise; the linger time is measured from
     * it.
     */
    private long loaderShownAt = 0;
    /**
     * Highest progress already forwarded in the current cycle, so progress only moves forward.
     */
    private int loaderPct = 0;
    /**
     * Cleared by the first showLoadingOverlay call, which gets no overlay.
     */
    private boolean loaderFirstNav = true;
    /** Loader cache key (scheme://host:port{path}). */
    private String loaderKey = null;

    // ── Grace-period / min-visible timers ─────────────────────────────────
    private Runnable loaderShowRunnable = null;
    /**
     * Each runnable is created once and reposted; cancelling unschedules it but keeps the object.
     */
    private Runnable loaderTimeoutRunnable = null;
    private Runnable loaderLingerRunnable = null;

    private static final int L_HIDDEN   = 0;
    private static final int L_ARMED    = 1;
    private static final int L_VISIBLE  = 2;
    private static final int L_LINGERING= 3;

    // ── Pull-to-refresh state machine ─────────────────────────────────────
    private static final int R_IDLE = 0;
    /**
     * IDLE and TIMED_OUT accept a new pull; REFRESHING waits for the reload's main frame;
     * FINISHING holds the indicator until its minimum time is met.
     */
    private static final int R_REFRESHING = 1;
    private static final int R_FINISHING = 2;
    private static final int R_TIMED_OUT = 3;

    private Handler refreshHandler;
    private int refreshState = R_IDLE;
    /**
     * refreshGeneration counts every refresh started and activeRefreshGeneration holds the current
     * one. Each posted runnable captures its own number, so callbacks from an older refresh see a
     * mismatch and do nothing.
     */
    private int refreshGeneration = 0;
    private int activeRefreshGeneration = 0;
    /**
     * A running counter of main-frame starts the refresh has claimed. The owned value is 0 until a
     * start is claimed, and a later claim replaces it, so a pending settle check for an earlier
     * start gives up.
     */
    private int refreshNavigationSequence = 0;
    private int refreshOwnedNavigationSequence = 0;
    /**
     * Address whose start the refresh waits for before claiming; cleared once a start is claimed.
     */
    private String refreshExpectedNavigationUrl = null;
    private String refreshOwnedNavigationUrl = null;
    /**
     * False until the second handler pass actually starts the reload, so events from the load
     * being stopped are not counted.
     */
    private boolean refreshRequestIssued = false;
    private long refreshStartedAt = 0;
    /**
     * Set when the refresh ends with no network or a main-frame error; finishRefresh then shows
     * the offline page.
     */
    private boolean refreshOfflineResult = false;
    private static final int REFRESH_MIN_VISIBLE_MS = 650;
    /**
     * Quiet time after a claimed finish before the refresh completes, so a redirect or late start
     * can take over.
     */
    private static final int REFRESH_RESULT_SETTLE_MS = 120;
    private static final int REFRESH_TIMEOUT_MS = 15000;
    private Runnable refreshIssueRunnable = null;
    private Runnable refreshResultRunnable = null;
    private Runnable refreshFinishRunnable = null;
    private Runnable refreshTimeoutRunnable = null;

    private boolean isNightTheme() {
        // Reads only the night bits of uiMode; UI_MODE_NIGHT_UNDEFINED counts as day.
        int night = getResources().getConfiguration().uiMode &
            Configuration.UI_MODE_NIGHT_MASK;
        return night == Configuration.UI_MODE_NIGHT_YES;
    }

    private String loaderSurface() {
        return isNightTheme() ? LOADER_DARK_SURFACE : LOADER_LIGHT_SURFACE;
    }

    private String offlineSurface() {
        return isNightTheme() ?
            OFFLINE_DARK_SURFACE : OFFLINE_LIGHT_SURFACE;
    }

    private void updateStatusBarScrim(int color) {
        // The scrim colour is ignored; the scrim always stays hidden.
        if (statusBarScrim != null) {
            statusBarScrim.setVisibility(View.GONE);
        }
    }

    private static WindowInsetsCompat applyStatusBarInset(View view, WindowInsetsCompat windowInsets) {
        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp.height != insets.top) {
            lp.height = insets.top;
            view.setLayoutParams(lp);
        }
        return windowInsets;
    }

    private void applyActiveSurface(String color) {
        String surface = color;
        // A null value, or anything other than #rrggbb such as a three-digit or alpha form, falls
        // back to LIVE_SURFACE before it is recorded as activeSurface.
        if (surface == null || !surface.matches("#[0-9A-Fa-f]{6}")) {
            surface = LIVE_SURFACE;
        }

        activeSurface = surface;
        final Window window = getWindow();
        // Keep the WebView behind status/nav bars even when the app changes
        // themes at runtime.
        WindowCompat.setDecorFitsSystemWindows(window, false);

        WindowInsetsControllerCompat controller =
            WindowCompat.getInsetsController(window, window.getDecorView());
        // Without an insets controller only activeSurface and the decor setting change.
        if (controller == null) return;

        controller.show(WindowInsetsCompat.Type.systemBars());

        // Black is only a fallback; the regex above already guarantees parseColor can read the
        // value.
        int parsed = Color.BLACK;
        try {
            parsed = Color.parseColor(surface);
        } catch (Exception ignored) {}

        updateStatusBarScrim(parsed);

        // Relative luminance: each 0-255 channel is scaled to 0-1, converted from sRGB gamma to
        // linear light, then weighted 0.2126/0.7152/0.0722. For SPLASH_SURFACE #0b2e22 the linear
        // values are about 0.0033, 0.0241 and 0.0160, giving a luminance of about 0.019.
        double r = Color.red(parsed) / 255.0;
        double g = Color.green(parsed) / 255.0;
        double b = Color.blue(parsed) / 255.0;
        r = r <= 0.04045 ? r / 12.92 : Math.pow((r + 0.055) / 1.055, 2.4);
        g = g <= 0.04045 ? g / 12.92 : Math.pow((g + 0.055) / 1.055, 2.4);
        b = b <= 0.04045 ? b / 12.92 : Math.pow((b + 0.055) / 1.055, 2.4);
        // 0.179 is the point where black and white icons have equal contrast: #ffffff (luminance
        // 1.0) gets dark icons, and the splash colour (about 0.019) gets light ones.
        double luminance = 0.2126 * r + 0.7152 * g + 0.0722 * b;
        window.setStatusBarColor(Color.TRANSPARENT);

        // Bars stay transparent; icon colour follows the surface luminance.
        controller.setAppearanceLightStatusBars(luminance > 0.179);

        // From API 26 the navigation bar is made transparent and given the same luminance test for
        // its icons; older releases get a solid black bar instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            window.setNavigationBarColor(Color.TRANSPARENT);
            double nr = Color.red(parsed) / 255.0;
            double ng = Color.green(parsed) / 255.0;
            double nb = Color.blue(parsed) / 255.0;
            nr = nr <= 0.04045 ? nr / 12.92 : Math.pow((nr + 0.055) / 1.055, 2.4);
            ng = ng <= 0.04045 ? ng / 12.92 : Math.pow((ng + 0.055) / 1.055, 2.4);
            nb = nb <= 0.04045 ? nb / 12.92 : Math.pow((nb + 0.055) / 1.055, 2.4);
            double navLum = 0.2126 * nr + 0.7152 * ng + 0.0722 * nb;
            controller.setAppearanceLightNavigationBars(navLum > 0.179);
        } else {
            window.setNavigationBarColor(Color.BLACK);
        }

        // From API 29 the system can add a translucent scrim behind transparent bars to keep icons
        // legible; turning enforcement off keeps the bars fully see-through.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.setStatusBarContrastEnforced(false);
            window.setNavigationBarContrastEnforced(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Edge-to-edge and the first surface are set before the WebView exists, so the window
        // shows the splash colour at once.
        setupEdgeToEdge();
        requestRuntimePermissions();
        // Only the launch intent is read here; the resulting URL waits in pendingDeepLink until
        // the WebView is ready.
        handleDeepLinkIntent(getIntent());

        // Wait briefly for the Capacitor bridge to provide its WebView.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // If the bridge has no WebView after 100 ms, nothing below runs and the delay is not
            // retried.
            webView = getBridge().getWebView();
            if (webView == null) return;

            setupWebView();
            if (ENABLE_PULL_REFRESH) setupPullToRefresh();
            setupNetworkCallback();

            // A deep link equal to TARGET_URL still takes the splash path, because the choice
            // compares URLs rather than where they came from.
            String startUrl = pendingDeepLink != null ? pendingDeepLink : TARGET_URL;
            pendingDeepLink = null;
            boolean localSplashEntry = startUrl.equals(TARGET_URL);

            // The start URL shows the local splash first; other entries load directly.
            if (localSplashEntry) {
                applyActiveSurface(SPLASH_SURFACE);
                // contentSurface is set to the live colour before the splash, so the first overlay
                // or refresh restores to it rather than to the splash colour.
                contentSurface = LIVE_SURFACE;
                showSplash();
                // After splash timeout, load the actual URL
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        // The network is checked when the timer fires, not when the splash starts,
                        // so a connection lost during the splash leads to the offline page.
                        if (isNetworkAvailable()) {
                            loadUrl(startUrl);
                        } else {
                            showOffline(startUrl);
                        }
                        }, SPLASH_DELAY + 500);
            } else {
                contentSurface = LIVE_SURFACE;
                applyActiveSurface(LIVE_SURFACE);

                if (isNetworkAvailable()) {
                    loadUrl(startUrl);
                } else {
                    showOffline(startUrl);
                }
            }
        }, 100);
    }

    /**
     * Stores the new intent so getIntent returns it; handleDeepLinkIntent is called only from
     * onCreate.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    private void handleDeepLinkIntent(Intent intent) {
        if (intent == null) return;
        Uri data = intent.getData();
        if (data == null) return;

        String webUrl = convertDeepLinkToWebUrl(data);
        if (webUrl != null) {
            pendingDeepLink = webUrl;
        }
    }

    private String convertDeepLinkToWebUrl(Uri uri) {
        if (uri == null) return null;

        String scheme = uri.getScheme();

        // Only http and https links pass through, unchanged; any other scheme yields null and the
        // app opens TARGET_URL.
        if ("https".equals(scheme) || "http".equals(scheme)) {
            return uri.toString();
        }

        return null;
    }

    /**
     * Created on first use on the main looper, so all refresh runnables run on the UI thread.
     */
    private Handler refreshHandler() {
        if (refreshHandler == null) {
            refreshHandler = new Handler(Looper.getMainLooper());
        }
        return refreshHandler;
    }

    /**
     * Dims the page to 55% while a refresh runs and keeps the swipe spinner in step; setRefreshing
     * is called only when its state actually changes.
     */
    private void setRefreshVisual(boolean active) {
        if (webView != null) {
            webView.setAlpha(active ? 0.55f : 1.0f);
        }
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing() != active) {
            swipeRefreshLayout.setRefreshing(active);
        }
    }

    /**
     * Unschedules every pending refresh runnable and forgets it, so a new generation starts with
     * no stale callback queued.
     */
    private void cancelRefreshCallbacks() {
        if (refreshIssueRunnable != null) refreshHandler().removeCallbacks(refreshIssueRunnable);
        if (refreshResultRunnable != null) refreshHandler().removeCallbacks(refreshResultRunnable);
        if (refreshFinishRunnable != null) refreshHandler().removeCallbacks(refreshFinishRunnable);
        if (refreshTimeoutRunnable != null) refreshHandler().removeCallbacks(refreshTimeoutRunnable);
        refreshIssueRunnable = null;
        refreshResultRunnable = null;
        refreshFinishRunnable = null;
        refreshTimeoutRunnable = null;
    }

    private void beginRefresh(boolean retryOffline) {
        // A pull or retry during REFRESHING or FINISHING is dropped; IDLE and TIMED_OUT both allow
        // a new refresh.
        if (webView == null ||
            refreshState == R_REFRESHING ||
            refreshState == R_FINISHING) return;

        final int generation = ++refreshGeneration;
        activeRefreshGeneration = generation;
        refreshOwnedNavigationSequence = 0;
        // The expected URL lets refreshMainFrameStarted ignore unrelated starts: an offline retry
        // expects the saved retry address, and a pull expects the page now shown.
        refreshExpectedNavigationUrl = retryOffline ? offlineRetryUrl : webView.getUrl();
        refreshOwnedNavigationUrl = null;
        refreshRequestIssued = false;
        refreshState = R_REFRESHING;
        refreshStartedAt = SystemClock.uptimeMillis();

        // Clearing callbacks and the overlay first means neither an old refresh timer nor a
        // lingering loader can fire over this refresh.
        cancelRefreshCallbacks();
        hideLoadingOverlay();
        contentSurface = LIVE_SURFACE;
        applyActiveSurface(contentSurface);
        setRefreshVisual(true);

        // Armed before the network check, so each path out of REFRESHING either cancels it in
        // completeRefresh or lets it end the refresh after 15 s.
        refreshTimeoutRunnable = new Runnable() {
            @Override public void run() { timeoutRefresh(generation); }
        };
        refreshHandler().postDelayed(refreshTimeoutRunnable, REFRESH_TIMEOUT_MS);

        // With no network the refresh still shows its indicator for the minimum time and then
        // resolves to the offline page without touching the WebView.
        if (!isNetworkAvailable()) {
            completeRefresh(generation, true);
            return;
        }

        // Clearing isOffline lets onPageFinished and showLoadingOverlay treat the coming load
        // normally.
        isOffline = false;
        refreshOfflineResult = false;
        // Two handler passes: the first stops the current load, and the second marks the request
        // as issued and starts it. Starts and finishes reported before the flag is set are ignored
        // by the refresh hooks and by onPageFinished.
        refreshIssueRunnable = new Runnable() {
            @Override public void run() {
                if (generation != activeRefreshGeneration ||
                    refreshState != R_REFRESHING) return;
                // Stop the current load first, then issue the refresh on the next pass.
                webView.stopLoading();
                refreshIssueRunnable = new Runnable() {
                    @Override public void run() {
                        if (generation != activeRefreshGeneration ||
                            refreshState != R_REFRESHING) return;
                        refreshRequestIssued = true;
                        if (retryOffline) {
                            // loadUrl also updates lastUrl; a plain reload keeps the current
                            // history entry.
                            loadUrl(offlineRetryUrl);
                        } else {
                            webView.reload();
                        }
                    }
                };
                refreshHandler().post(refreshIssueRunnable);
            }
        };
        refreshHandler().post(refreshIssueRunnable);
    }

    /** Final state transition for a refresh generation. */
    private void finishRefresh(int generation, boolean timedOut) {
        // Accepts REFRESHING (timeout or offline) and FINISHING (normal completion); a call for
        // any older generation is ignored.
        if (generation != activeRefreshGeneration ||
            (refreshState != R_FINISHING && refreshState != R_REFRESHING)) return;

        cancelRefreshCallbacks();
        refreshOwnedNavigationSequence = 0;
        refreshExpectedNavigationUrl = null;
        refreshOwnedNavigationUrl = null;
        refreshRequestIssued = false;
        // The state leaves the refresh states before showOffline runs, so showOffline takes its
        // full path instead of routing back here.
        refreshState = timedOut ? R_TIMED_OUT : R_IDLE;
        setRefreshVisual(false);

        // An offline result shows the offline page for lastUrl. Otherwise, if nothing marked the
        // app offline, the offline view is hidden and the remembered page surface comes back.
        if (refreshOfflineResult) {
            showOffline();
        } else if (!isOffline) {
            if (offlineView != null) offlineView.setVisibility(View.GONE);
            applyActiveSurface(contentSurface);
        }

        if (swipeRefreshLayout != null && webView != null) {
            // Pulling is re-enabled only when online and scrolled to the very top, matching the
            // scroll listener's rule.
            swipeRefreshLayout.setEnabled(!isOffline && webView.getScrollY() == 0);
        }

        if (timedOut) {
            Toast.makeText(this, "Refresh timed out", Toast.LENGTH_SHORT).show();
        }
    }

    /** Ensure the visible indicator has met its useful minimum duration. */
    private void completeRefresh(int generation, boolean offlineResult) {
        if (generation != activeRefreshGeneration || refreshState != R_REFRESHING) return;

        // Moving to FINISHING keeps later main-frame events and the timeout from resolving this
        // refresh a second time.
        refreshState = R_FINISHING;
        refreshOfflineResult = offlineResult;
        if (refreshTimeoutRunnable != null) {
            refreshHandler().removeCallbacks(refreshTimeoutRunnable);
        }
        // Example: finished 200 ms after the start, so 450 ms of the 650 ms minimum remain and
        // finishRefresh runs after 450 ms; finished at 800 ms, it runs at once.
        long elapsed = SystemClock.uptimeMillis() - refreshStartedAt;
        long remaining = REFRESH_MIN_VISIBLE_MS - elapsed;
        if (remaining <= 0) {
            finishRefresh(generation, false);
            return;
        }
        refreshFinishRunnable = new Runnable() {
            @Override public void run() { finishRefresh(generation, false); }
        };
        refreshHandler().postDelayed(refreshFinishRunnable, remaining);
    }

    private void timeoutRefresh(int generation) {
        // Only a refresh still waiting on its navigation can time out. The result is never treated
        // as offline, so the page stays as it is and a toast explains.
        if (generation != activeRefreshGeneration || refreshState != R_REFRESHING) return;
        refreshOfflineResult = false;
        finishRefresh(generation, true);
    }

    private boolean refreshOwnsProgress() {
        // While this is true the swipe indicator replaces the overlay, and page callbacks route to
        // the refresh hooks.
        return refreshState == R_REFRESHING || refreshState == R_FINISHING;
    }

    private void refreshMainFrameStarted(String url) {
        // Ignored before the request is issued, so starts from the load being stopped are not
        // claimed.
        if (refreshState != R_REFRESHING ||
            !refreshRequestIssued || url == null) return;

        // Until the refresh owns a navigation, only a start for the expected
        // URL is taken.
        if (refreshOwnedNavigationSequence == 0 &&
            refreshExpectedNavigationUrl != null &&
            !refreshExpectedNavigationUrl.equals(url)) return;

        // A new start supersedes any settle check still pending for the previous one.
        if (refreshResultRunnable != null) {
            refreshHandler().removeCallbacks(refreshResultRunnable);
            refreshResultRunnable = null;
        }
        // Claiming takes the next global sequence number and clears the expected URL, so later
        // starts, such as a server redirect to another address, are claimed too and become the
        // navigation to wait for.
        refreshOwnedNavigationSequence = ++refreshNavigationSequence;
        refreshOwnedNavigationUrl = url;
        refreshExpectedNavigationUrl = null;
    }

    private void refreshMainFrameFinished(String url, boolean offlineResult) {
        // Generation and sequence are captured now so the settle runnable can tell whether another
        // start or refresh arrived in the meantime.
        final int generation = activeRefreshGeneration;
        final int sequence = refreshOwnedNavigationSequence;
        if (refreshState != R_REFRESHING ||
            generation == 0 ||
            url == null) return;

        // A finish for the expected URL with no claimed start completes the refresh at once.
        if (sequence == 0 && refreshRequestIssued &&
            url.equals(refreshExpectedNavigationUrl)) {
            completeRefresh(generation, offlineResult);
            return;
        }
        // Otherwise only a finish for the claimed URL counts; finishes for other addresses leave
        // the refresh waiting for its timeout or a later event.
        if (sequence == 0 ||
            refreshOwnedNavigationUrl == null ||
            !refreshOwnedNavigationUrl.equals(url)) return;
        // Let late signals for the same navigation settle before completing.
        if (refreshResultRunnable != null) {
            refreshHandler().removeCallbacks(refreshResultRunnable);
        }
        // Example: a finish at time t schedules completion at t+120 ms. A further start before
        // then removes this runnable and bumps the sequence, so the earlier finish never completes
        // the refresh.
        refreshResultRunnable = new Runnable() {
            @Override public void run() {
                if (refreshState != R_REFRESHING ||
                    generation != activeRefreshGeneration ||
                    sequence != refreshOwnedNavigationSequence) return;
                refreshOwnedNavigationSequence = 0;
                refreshOwnedNavigationUrl = null;
                completeRefresh(generation, offlineResult);
            }
        };
        refreshHandler().postDelayed(refreshResultRunnable, REFRESH_RESULT_SETTLE_MS);
    }

    private void setupPullToRefresh() {
        if (webView == null) return;

        try {
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent == null) return;

            // The WebView is moved into a SwipeRefreshLayout at the same child index and with its
            // old layout params, so sibling order and sizing stay as before.
            int index = parent.indexOfChild(webView);

            parent.removeView(webView);

            swipeRefreshLayout = new SwipeRefreshLayout(this);

            swipeRefreshLayout.setLayoutParams(webView.getLayoutParams());

            // Use the accent colour
            try {
                swipeRefreshLayout.setColorSchemeColors(
                    Color.parseColor(UI_ACCENT_COLOR)
                );
            } catch (Exception e) {
                swipeRefreshLayout.setColorSchemeColors(
                    Color.parseColor("#14563c")
                );
            }
            swipeRefreshLayout.setProgressBackgroundColorSchemeColor(
                Color.WHITE
            );

            swipeRefreshLayout.setSize(
                SwipeRefreshLayout.DEFAULT
            );

            swipeRefreshLayout.setDistanceToTriggerSync(
                120
            );

            swipeRefreshLayout.setSlingshotDistance(
                80
            );

            swipeRefreshLayout.addView(webView,
                new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            );

            parent.addView(swipeRefreshLayout, index);
            // The spinner starts below the status bar and travels 64 dp further; a 66 px status
            // bar at density 2.75 gives an end offset of 66 + 176 = 242 px.
            ViewCompat.setOnApplyWindowInsetsListener(swipeRefreshLayout, (v, insets) -> {
                Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                );
                int offset = bars.top + (int)(64 * getResources().getDisplayMetrics().density);
                swipeRefreshLayout.setProgressViewOffset(false, bars.top, offset);
                return insets;
            });
            ViewCompat.requestApplyInsets(swipeRefreshLayout);

            // isOffline decides whether the pull reloads the current page or retries the saved
            // offline address.
            swipeRefreshLayout.setOnRefreshListener(() -> {
                    beginRefresh(isOffline);
            });

            // Pulling is allowed only at scroll position 0 and not while a refresh owns the
            // indicator, so scrolling up inside the page does not trigger a refresh.
            webView.setOnScrollChangeListener((v, x, y, ox, oy) -> {
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setEnabled(y == 0 && !refreshOwnsProgress());
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setupEdgeToEdge() {
        // The keyboard starts hidden and the window resizes for it, keeping focused inputs above
        // it.
        getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        );

        View contentView = findViewById(android.R.id.content);
        if (contentView != null) {
            // Pass insets through untouched; the page draws edge-to-edge.
            ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, windowInsets) -> windowInsets);
            ViewCompat.requestApplyInsets(contentView);
        }

        // Applies the initial surface, the splash colour, before any page exists.
        applyActiveSurface(activeSurface);
    }
    /**
     * Every app-initiated load records its target in lastUrl first, so offline fallbacks offer the
     * last requested address even if it never finished.
     */
    private void loadUrl(String url) { if (webView != null) { lastUrl = url; webView.loadUrl(url); } }

    private void setupWebView() {
        // The WebView background matches the splash colour so no default white shows before the
        // first page paints.
        try { webView.setBackgroundColor(Color.parseColor(SPLASH_SURFACE)); }
        catch (Exception e) { webView.setBackgroundColor(Color.BLACK); }

        // ── WebView settings ──
        WebSettings s = webView.getSettings();
        String ua = s.getUserAgentString();
        // Removing the "; wv" token makes the user agent read like the device's browser rather
        // than a WebView.
        ua = ua.replace("; wv", "");
        s.setUserAgentString(ua);
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setLoadsImagesAutomatically(true);
        s.setSaveFormData(true);
        s.setBuiltInZoomControls(false);
        s.setSupportZoom(false);

        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        webView.requestFocus(View.FOCUS_DOWN);

        // Exposes copy and paste to page JavaScript as AndroidClipboard; paste checks the page
        // origin itself.
        webView.addJavascriptInterface(new ClipboardInterface(), "AndroidClipboard");

        CookieManager cm = CookieManager.getInstance();
        // Cookies, including third-party ones, are accepted so web logins persist; they are
        // flushed after each page finish and on pause.
        cm.setAcceptCookie(true);
        cm.setAcceptThirdPartyCookies(webView, true);

        // Downloads go through DownloadManager with the page's cookies attached, so files behind a
        // login are fetched with the same session, and are saved under the public Downloads folder
        // with a guessed name. Any failure hands the URL to another app instead.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            try {
                String filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                request.setMimeType(mimeType);
                String cookies = CookieManager.getInstance().getCookie(url);
                if (cookies != null) request.addRequestHeader("Cookie", cookies);
                request.setDescription("Downloading " + filename);
                request.setTitle(filename);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                dm.enqueue(request);
                Toast.makeText(this, "Downloading: " + filename, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try { startActivity(intent); } catch (Exception ignored) {}
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
                @Override public void onProgressChanged(WebView view, int newProgress) {
                    // Progress drives the overlay: 100 hides it, and lower values are forwarded
                    // while it is visible.
                    loaderProgress(newProgress);
                }

                @Override public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                    // Only one chooser can be open; a previous callback is answered with null so
                    // its page is not left waiting.
                    if (pendingFileCallback != null) { pendingFileCallback.onReceiveValue(null); pendingFileCallback = null; }
                    pendingCameraUri = null;
                    pendingFileCallback = filePathCallback;
                    Intent contentIntent;
                    // If the params cannot build an intent, any file type is offered through
                    // ACTION_GET_CONTENT.
                    try { contentIntent = fileChooserParams.createIntent(); } catch (Exception e) { contentIntent = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
                    if (fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
                        contentIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                    }
                    Intent chooser = new Intent(Intent.ACTION_CHOOSER);
                    chooser.putExtra(Intent.EXTRA_INTENT, contentIntent);
                    chooser.putExtra(Intent.EXTRA_TITLE, "Select file");
                    try {
                        // Returning true means the callback will be answered in onActivityResult;
                        // if the chooser fails to start it is answered with null here.
                        startActivityForResult(chooser, FILE_CHOOSER_REQUEST_CODE);
                        return true;
                    } catch (Exception e) {
                        pendingFileCallback = null;
                        filePathCallback.onReceiveValue(null);
                        return false;
                    }
                }
        });

        webView.setWebViewClient(new WebViewClient() {
                @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    String url = request.getUrl().toString();
                    // Order matters: block rules redirect first, then non-web schemes go to other
                    // apps, then a missing network shows the offline page. Only a web URL with a
                    // network reaches the overlay and continues in the WebView.
                    String redirect = urlBlockRedirectFor(url);
                    if (redirect != null) {
                        // The redirect bypasses loadUrl, so lastUrl is updated only when the page
                        // finishes.
                        if (webView != null) webView.loadUrl(redirect);
                        return true;
                    }
                    if (!url.startsWith("http://") && !url.startsWith("https://")) {
                        // Non-web links are always consumed, even when no app can open them.
                        try { Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); startActivity(intent); }
                        catch (Exception e) {}
                        return true;
                    }
                    if (!isNetworkAvailable()) {
                        hideLoadingOverlay();
                        showOffline(url);
                        return true;
                    }
                    showLoadingOverlay();
                    return false;  // Return false to let WebView handle it
                }
                @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // Recorded for the paste origin check, which runs on the JavaScript bridge
                    // thread.
                    bridgePageUrl = url;
                    boolean webUrl = url != null &&
                        (url.startsWith("http://") || url.startsWith("https://"));
                    if (webUrl) {
                        refreshMainFrameStarted(url);
                    }
                    // No loader while offline or without a network.
                    if (!isOffline && webUrl && isNetworkAvailable()) {
                        // Starts that did not pass through shouldOverrideUrlLoading, such as
                        // reloads and loadUrl calls, arm the overlay here; showLoadingOverlay
                        // ignores the duplicate when both fire.
                        showLoadingOverlay();
                    }
                }
                @Override public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Finishes are ignored while a refresh has not yet issued its request or has
                    // already resolved offline, and while offline with no refresh running, so a
                    // stray finish cannot dismiss those screens.
                    if ((refreshOwnsProgress() &&
                            (!refreshRequestIssued || refreshOfflineResult)) ||
                        (isOffline && !refreshOwnsProgress())) return;
                    isFirstLoad = false;
                    boolean refreshOwnsVisual = refreshOwnsProgress();
                    // Any finish that gets this far clears the offline flag.
                    isOffline = false;
                    // During a refresh the finish goes to the refresh hooks, and finishRefresh
                    // hides the offline view later; otherwise the overlay and the offline view are
                    // dismissed now.
                    if (refreshOwnsVisual) {
                        refreshMainFrameFinished(url, false);
                    } else {
                        hideLoadingOverlay();
                    }
                    if (!refreshOwnsVisual && offlineView != null) {
                        offlineView.setVisibility(View.GONE);
                    }
                    // Only web pages update lastUrl; the local splash and blank pages do not.
                    if (url != null && url.startsWith("http")) {
                        lastUrl = url;
                        loaderLearn();
                    }
                    // Outside a refresh, settle on the ordinary page surface.
                    if (!refreshOwnsVisual) contentSurface = LIVE_SURFACE;
                    // Writes cookies to storage after each page so a killed process keeps the
                    // session.
                    CookieManager.getInstance().flush();
                }
                @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // Subresource failures are ignored; only a failed main document leads to the
                    // offline page, with the failed address as the retry target.
                    if (!request.isForMainFrame()) return;
                    hideLoadingOverlay();
                    String failedUrl = request.getUrl().toString();
                    showOffline(failedUrl);
                }
                @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Deprecated callback; main-frame errors are handled above.
                }
        });
    }

    private boolean isAppOrigin(String url) {
        if (url == null) return false;
        try {
            Uri page = Uri.parse(url);
            Uri app = Uri.parse(TARGET_URL);
            // Exact origin match: scheme and host ignore case, and ports must be equal. An omitted
            // port is -1, so the target host with an explicit :443 does not match TARGET_URL.
            return app.getScheme() != null && app.getScheme().equalsIgnoreCase(page.getScheme())
                && app.getHost() != null && app.getHost().equalsIgnoreCase(page.getHost())
                && app.getPort() == page.getPort();
        } catch (Exception e) { return false; }
    }

    private String urlBlockResolve(String raw) {
        if (raw == null) return null;
        String v = raw.trim();
        if (v.isEmpty()) return null;
        // Absolute http(s) values pass through; others become a path on TARGET_URL's origin, so
        // "/app" and "app" both become that origin plus "/app". Blank input, or a target without a
        // host, gives null.
        if (v.startsWith("http://") || v.startsWith("https://")) return v;
        try {
            URI base = new URI(TARGET_URL);
            String host = base.getHost();
            if (host == null) return null;
            int port = base.getPort();
            String origin = base.getScheme() + "://" + host +
            (port > 0 ? ":" + port : "");
            if (!v.startsWith("/")) v = "/" + v;
            return origin + v;
        } catch (Exception e) { return null; }
    }

    private String urlBlockCanonical(String url) {
        if (url == null) return "";
        String s = url.trim();
        // Comparison form: the fragment is dropped, one trailing slash is removed unless the
        // string is just "/", and everything is lowercased. The origin with "/#top" and the origin
        // with "/" both reduce to the bare origin, while a query string is kept, so "/?a=1" does
        // not match "/".
        int hash = s.indexOf('#');
        if (hash >= 0) s = s.substring(0, hash);
        if (s.length() > 1 && s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s.toLowerCase(Locale.US);
    }

    private int urlBlockIndexFor(String url) {
        String target = urlBlockCanonical(url);
        // Returns the first matching rule's index, or -1; null or blank URLs never match.
        if (target.isEmpty()) return -1;
        for (int i = 0; i < URL_BLOCK_PATTERNS.length; i++) {
            String pat = urlBlockCanonical(urlBlockResolve(URL_BLOCK_PATTERNS[i]));
            if (!pat.isEmpty() && pat.equals(target)) return i;
        }
        return -1;
    }

    private String urlBlockRedirectFor(String url) {
        int i = urlBlockIndexFor(url);
        if (i < 0) return null;
        String dest = urlBlockResolve(URL_BLOCK_TARGETS[i]);
        if (dest == null) return null;
        // A destination that itself matches a rule is refused, so rules cannot redirect in a loop;
        // with the shown rules "/" leads to "/app", which matches no pattern.
        if (urlBlockIndexFor(dest) >= 0) return null;
        return dest;
    }

    // ── Offline UI ────────────────────────────────────────────────────────
    private void showOffline() { showOffline(lastUrl); }
    private void showOffline(String retryUrl) {
        // Only web addresses become the retry target; null or another scheme keeps the previous
        // one.
        if (retryUrl != null && (retryUrl.startsWith("http://") || retryUrl.startsWith("https://"))) {
            offlineRetryUrl = retryUrl;
        }
        // During a refresh the offline outcome goes to the refresh machine, which ends the refresh
        // and then calls back here once it has left the refresh states.
        if (refreshOwnsProgress()) {
            refreshOfflineResult = true;
            finishRefresh(activeRefreshGeneration, false);
            return;
        }

        isOffline = true;
        isFirstLoad = false;
        // The offline colour becomes both the active and the remembered surface, and loaderFinish
        // skips restoring a surface while isOffline is set.
        contentSurface = offlineSurface();
        applyActiveSurface(contentSurface);
        hideLoadingOverlay();

        if (webView == null) return;

        if (swipeRefreshLayout != null) { swipeRefreshLayout.setRefreshing(false); swipeRefreshLayout.setEnabled(false); }

        // The offline WebView is built once and laid over the content; later calls only reload its
        // page and bring it to the front.
        if (offlineView == null) {
            offlineView = new WebView(this);
            offlineView.getSettings().setJavaScriptEnabled(true);
            offlineView.setBackgroundColor(Color.parseColor(OFFLINE_LIGHT_SURFACE));

            ViewGroup parent = findViewById(android.R.id.content);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            parent.addView(offlineView, lp);
        }

        // The page calls App.retry on the JavaScript bridge thread, so the work is posted to the
        // UI thread. With a network it starts a refresh that reloads offlineRetryUrl; without one
        // it only shows a toast.
        offlineView.addJavascriptInterface(new Object() {
                @JavascriptInterface
                public void retry() {
                    runOnUiThread(() -> {
                            if (isNetworkAvailable()) {
                                if (refreshOwnsProgress()) return;
                                beginRefresh(true);
                            }
                            else Toast.makeText(MainActivity.this, "Still No Internet - Check your connection", Toast.LENGTH_SHORT).show();
                            });
                }
        }, "App");

        // Self-contained offline page; its Try again button calls App.retry when the bridge object
        // exists and otherwise reloads itself.
        String offlineHtml = "<!doctype html><html lang=\"en\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1,viewport-fit=cover\"><meta name=\"theme-color\" content=\"#f3f7f5\"><title>Offline \u00b7 OTPDesk</title>\n<style>*{box-sizing:border-box}html{color-scheme:light}body{margin:0;background:#f3f7f5;color:#163c33;font-family:-apple-system,BlinkMacSystemFont,\"Segoe UI\",sans-serif;min-height:100vh;min-height:100dvh;padding:max(24px,env(safe-area-inset-top)) 24px max(24px,env(safe-area-inset-bottom));display:flex;justify-content:center}main{width:100%;max-width:400px;display:flex;flex-direction:column}.brand{font-size:23px;font-weight:800;letter-spacing:-1px;padding:8px 0}.brand span{color:#087f70}.content{margin:auto 0;text-align:center;padding:50px 0 30px}.orbit{width:170px;height:170px;position:relative;display:grid;place-items:center;margin:0 auto 34px;border:1px solid #d4e7dd;border-radius:50%;background:radial-gradient(circle,#fff 25%,#e6f2ec 72%)}.orbit:before{content:\"\";position:absolute;inset:15px;border:1px dashed #bad7c9;border-radius:50%}.signal{width:72px;height:72px;display:grid;place-items:center;background:#fff;border:1px solid #deebe4;border-radius:23px;box-shadow:0 10px 25px #163c3310;transform:rotate(-6deg)}svg{width:34px;height:34px;fill:none;stroke:#087f70;stroke-width:1.7;stroke-linecap:round}.status-dot{position:absolute;bottom:23px;right:23px;width:15px;height:15px;border:4px solid #f3f7f5;border-radius:50%;background:#c68b50}.eyebrow{font-size:10px;font-weight:700;letter-spacing:.15em;text-transform:uppercase;color:#718b7f;margin:0 0 12px}h1{font-size:32px;line-height:1.15;letter-spacing:-1px;margin:0 0 14px}.description{font-size:15px;line-height:1.65;color:#6b8176;max-width:290px;margin:0 auto 30px}button{width:100%;min-height:54px;border:0;border-radius:17px;background:#087f70;color:#fff;font:650 15px -apple-system,BlinkMacSystemFont,\"Segoe UI\",sans-serif;display:flex;align-items:center;justify-content:center;gap:10px;cursor:pointer;touch-action:manipulation;transition:transform .18s;box-shadow:0 7px 20px #087f7020}button:active{transform:scale(.97)}button:focus-visible{outline:3px solid #163c33;outline-offset:4px}button svg{width:19px;height:19px;stroke:currentColor}button:disabled{opacity:.75}button:disabled svg{animation:spin .8s linear infinite}#status{font-size:12px;line-height:1.5;color:#718b7f;margin:16px 0 0;min-height:36px}footer{text-align:center;color:#81958b;font-size:11px;padding:18px 0 0}@keyframes spin{to{transform:rotate(360deg)}}@media(max-height:650px){.content{padding-top:20px}.orbit{width:130px;height:130px;margin-bottom:20px}h1{font-size:28px}}@media(prefers-reduced-motion:reduce){*{animation:none!important;transition:none!important}}</style></head>\n<body><main><header class=\"brand\">OTP<span>Desk</span></header><section class=\"content\" aria-labelledby=\"offlineTitle\"><div class=\"orbit\" aria-hidden=\"true\"><div class=\"signal\"><svg viewBox=\"0 0 32 32\"><path d=\"M5 11a18 18 0 0 1 22 0M9 16a11 11 0 0 1 14 0M13 21a5 5 0 0 1 6 0M5 4l23 24\"/><circle cx=\"16\" cy=\"26\" r=\"1\"/></svg></div><span class=\"status-dot\"></span></div><p class=\"eyebrow\">A little pause</p><h1 id=\"offlineTitle\">Let\u2019s reconnect.</h1><p class=\"description\">Turn on Wi-Fi or mobile data.<br>Your next number can wait a moment.</p><button id=\"retry\" type=\"button\"><svg viewBox=\"0 0 24 24\" aria-hidden=\"true\"><path d=\"M20 7v5h-5M4 17v-5h5M6 8a7 7 0 0 1 12-2l2 3M4 15l2 3a7 7 0 0 0 12-2\"/></svg><span>Try again</span></button><p id=\"status\" role=\"status\" aria-live=\"polite\">No connection right now.</p></section><footer>Your number. Your next step.</footer></main>\n<script>\nfunction retryConnection(){\n    const btn=document.getElementById('retry');\n    btn.disabled=true;\n    btn.querySelector('span').textContent='Reconnecting\u2026';\n    if(typeof App!=='undefined' && typeof App.retry==='function'){\n        App.retry();\n    }else{\n        setTimeout(function(){window.location.reload();},600);\n    }\n    setTimeout(function(){\n        btn.disabled=false;\n        btn.querySelector('span').textContent='Try again';\n    },3000);\n}\ndocument.getElementById('retry').addEventListener('click',retryConnection);\n</script>\n<script>window.addEventListener(\"online\",function(){document.getElementById(\"status\").textContent=\"Connection may be back. Tap Try again.\";});window.addEventListener(\"offline\",function(){document.getElementById(\"status\").textContent=\"No connection right now.\";});</script></body></html>";
        // With about:blank as its base URL, the page resolves nothing against a web origin.
        offlineView.loadDataWithBaseURL("about:blank", offlineHtml, "text/html", "UTF-8", null);
        offlineView.setVisibility(View.VISIBLE);
        offlineView.bringToFront();
    }

    /** Main-thread handler for the loader timers. */
    private Handler loaderHandler() {
        // Created on first use on the main looper, so every loader timer runs on the UI thread.
        if (loaderHandler == null) loaderHandler = new Handler(Looper.getMainLooper());
        return loaderHandler;
    }

    private void loaderCancelTimers() {
        // Only unschedules; the runnables are kept and reposted by later calls.
        Handler h = loaderHandler();
        if (loaderShowRunnable != null) h.removeCallbacks(loaderShowRunnable);
        if (loaderTimeoutRunnable != null) h.removeCallbacks(loaderTimeoutRunnable);
        if (loaderLingerRunnable != null) h.removeCallbacks(loaderLingerRunnable);
    }

    /** Lazily create the overlay WebView the first time it is needed. */
    private WebView loaderOverlay() {
        if (loaderView != null) return loaderView;
        try {
            ViewGroup content = findViewById(android.R.id.content);
            // Returns null when there is no content view or creation throws, and callers treat
            // that as having no overlay.
            if (content == null) return null;
            WebView w = new WebView(this);
            w.setBackgroundColor(Color.TRANSPARENT);
            w.setVerticalScrollBarEnabled(false);
            w.setHorizontalScrollBarEnabled(false);
            w.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
            w.getSettings().setJavaScriptEnabled(true);
            // Fully inert overlay: no scroll and no input, ever.
            w.setOnTouchListener((v, e) -> true);
            w.setVisibility(View.GONE);
            // Added as the last child of the content view, so it draws above the WebView; it
            // starts out GONE.
            content.addView(w, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            loaderView = w;
            return w;
        } catch (Throwable t) {
            return null; // never let the overlay break page loading
        }
    }

    // ── Navigation contract ──────────────────────────────────────────────
    // Arms the native loader for a navigation; refreshes and the first
    // navigation only restore the page surface.
    private void showLoadingOverlay() {
        if (webView == null || isOffline) return;
        // While a refresh owns progress, the swipe spinner is the only indicator and the overlay
        // is not armed.
        boolean refreshVisual = refreshOwnsProgress() ||
            (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing());
        if (refreshVisual) {
            contentSurface = LIVE_SURFACE;
            applyActiveSurface(contentSurface);
            return;
        }
        // The first navigation gets no overlay, only the live surface.
        if (loaderFirstNav) {
            loaderFirstNav = false;
            contentSurface = LIVE_SURFACE;
            applyActiveSurface(contentSurface);
            return;
        }

        // Remembers the current surface unless it is the loader's own colour, so loaderFinish
        // restores the page's colour. With the shown values the live and loader surfaces are both
        // #ffffff, so contentSurface keeps its value.
        if (!loaderSurface().equals(activeSurface)) {
            contentSurface = activeSurface;
        }
        // A navigation during the linger keeps the overlay up instead of fading it out and back
        // in.
        if (loaderState == L_LINGERING) {
            loaderCancelTimers();
            loaderState = L_VISIBLE;
            loaderArmTimeout();
            return;
        }
        // Repeat calls for the same navigation change nothing.
        if (loaderState == L_ARMED || loaderState == L_VISIBLE) return;

        // From HIDDEN: arm, start the 20 s watchdog and reveal after the 180 ms grace delay; a
        // load that finishes sooner never shows the overlay.
        loaderCancelTimers();
        loaderPct = 0;
        loaderState = L_ARMED;
        loaderArmTimeout();

        if (loaderShowRunnable == null) {
            loaderShowRunnable = new Runnable() { @Override public void run() { loaderReveal(); } };
        }
        loaderHandler().postDelayed(loaderShowRunnable, LOADER_DELAY_MS);
    }

    /** Timeout watchdog — safety net if load/finish races skip the hide path. */
    private void loaderArmTimeout() {
        if (loaderTimeoutRunnable == null) {
            loaderTimeoutRunnable = new Runnable() { @Override public void run() { loaderFinish(true); } };
        }
        // Removing first keeps only one watchdog pending; each re-arm restarts the full 20 s.
        loaderHandler().removeCallbacks(loaderTimeoutRunnable);
        loaderHandler().postDelayed(loaderTimeoutRunnable, LOADER_TIMEOUT_MS);
    }

    private void loaderReveal() {
        // A hide during the grace delay has already moved the state away from ARMED.
        if (loaderState != L_ARMED) return;
        WebView w = loaderOverlay();
        if (w == null) { loaderCancelTimers(); loaderState = L_HIDDEN; return; }

        w.animate().cancel(); w.setAlpha(1f);
        // The overlay page is reloaded on every reveal because loaderFinish blanks it after
        // hiding.
        w.loadDataWithBaseURL(null, LOADER_HTML, "text/html", "UTF-8", null);
        w.setVisibility(View.VISIBLE);
        w.bringToFront();
        // The bars take the loader's colour while it is visible; contentSurface still holds the
        // page colour to return to.
        applyActiveSurface(loaderSurface());

        loaderShownAt = SystemClock.uptimeMillis();
        loaderState = L_VISIBLE;
    }

    /** Request a graceful hide (honours min-visible time). Loading pages only. */
    private void hideLoadingOverlay() {
        // Nothing is shown, so only stray timers are dropped.
        if (loaderState == L_HIDDEN) {
            loaderCancelTimers();
            return;
        }

        // An overlay still in its grace delay, or any overlay while offline, is retired at once
        // without a minimum time.
        if (loaderState == L_ARMED || isOffline) {
            loaderFinish(false);
            return;
        }
        // Already counting down; a second hide does not restart the linger.
        if (loaderState == L_LINGERING) return;

        // Example: shown 200 ms ago, so 250 ms of the 450 ms minimum remain and the overlay
        // lingers that long; shown 600 ms ago, it finishes now.
        long elapsed = SystemClock.uptimeMillis() - loaderShownAt;
        long remaining = LOADER_MIN_VISIBLE_MS - elapsed;
        if (remaining <= 0) {
            loaderFinish(false);
        } else {
            loaderCancelTimers();
            loaderState = L_LINGERING;
            if (loaderLingerRunnable == null) {
                loaderLingerRunnable = new Runnable() { @Override public void run() { loaderFinish(false); } };
            }
            loaderHandler().postDelayed(loaderLingerRunnable, remaining);
        }
    }

    /**
     * Fully retire the overlay: hidden at once if it was never shown,
     * otherwise faded out over 200 ms. Safe to call twice.
     */
    private void loaderFinish(boolean timedOut) {
        loaderCancelTimers();
        // The previous state decides how the view leaves: at once if never revealed, faded
        // otherwise.
        final int prev = loaderState;
        loaderState = L_HIDDEN;
        loaderShownAt = 0;
        loaderPct = 0;
        // The surface goes back to the page colour; while offline the offline colour set by
        // showOffline stays.
        if (!isOffline) applyActiveSurface(contentSurface);

        final WebView w = loaderView;
        if (w == null) return;
        if (prev == L_ARMED) { w.setVisibility(View.GONE); return; } // hidden before ever shown
        // A watchdog finish skips the final progress call; a normal finish sends 100.
        if (!timedOut) loaderProgressJs(100);                        // complete the bar visually

        w.animate().cancel();
        // Fades out over 200 ms, then hides the view, resets its alpha for the next reveal and
        // loads a blank page in place of the spinner.
        w.animate().alpha(0f).setDuration(200).withEndAction(new Runnable() {
            @Override public void run() {
                w.setVisibility(View.GONE);
                w.setAlpha(1f);
                w.loadUrl("about:blank"); // unload the overlay page
            }
        }).start();
    }

    // ── Progress forwarding (monotonic, light JS only) ────────────────────
    private void loaderProgress(int newProgress) {
        // 100 counts as a finish even if onPageFinished arrives later.
        if (newProgress >= 100) { hideLoadingOverlay(); return; }
        // Forward clamped, monotonic progress to the visible overlay.
        if (loaderState == L_VISIBLE) {
            // Clamped to 1-99 and only increasing: 0 is sent as 1, and after 40 a later 30 is
            // dropped.
            int pct = Math.max(1, Math.min(99, newProgress));
            if (pct > loaderPct) {
                loaderPct = pct;
                loaderProgressJs(pct);
            }
        }
    }

    private void loaderProgressJs(int pct) {
        WebView w = loaderView;
        if (w == null) return;
        try {
            // The call runs only if the overlay page defines __loaderProgress, so a blank or
            // still-loading overlay ignores it.
            w.evaluateJavascript(
                "if(typeof window.__loaderProgress==='function')window.__loaderProgress(" + pct + ");", null);
        } catch (Throwable ignored) {}
    }

    private String loaderKeyForCurrentUrl() {
        String u = null;
        try { if (webView != null) u = webView.getUrl(); } catch (Throwable ignored) {}
        if (u == null || !u.startsWith("http")) u = lastUrl;
        if (u == null) return "";
        try {
            Uri uri = Uri.parse(u);
            String host = uri.getHost();
            if (host == null) return "";
            String path = uri.getPath();
            if (path == null || path.length() == 0) path = "/";
            int port = uri.getPort();
            return uri.getScheme() + "://" + host + (port > 0 ? ":" + port : "") + path;
        } catch (Throwable t) { return ""; }
    }

    // ── Spec validation & caching ─────────────────────────────────────────
    private String loaderSpecClean(String s) {
        // Accepts 1 to 200 characters of lowercase letters, digits, ':' and ','; anything else
        // returns an empty string, which callers treat as no spec.
        if (s == null) return "";
        int n = s.length();
        if (n == 0 || n > 200) return "";
        for (int i = 0; i < n; i++) {
            char c = s.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == ':' || c == ',';
            if (!ok) return "";
        }
        return s;
    }

    private String loaderBlocksFor(String key) {
        if (key == null || key.length() == 0) return "";
        try {
            String raw = getSharedPreferences(LOADER_PREFS, Context.MODE_PRIVATE)
                    .getString("b:" + key, null);
            return loaderSpecClean(raw);
        } catch (Throwable t) { return ""; }
    }

    /**
     * Stores a cleaned loader spec for one path key and evicts the oldest
     * entry once more than LOADER_PREFS_MAX are kept.
     */
    final void loaderStore(String key, String blocks) {
        if (blocks == null) return;
        blocks = blocks.trim();
        int tn = blocks.length();
        // A value wrapped in one pair of double quotes is unwrapped before cleaning.
        if (tn >= 2 && blocks.charAt(0) == '"' && blocks.charAt(tn - 1) == '"') {
            blocks = blocks.substring(1, tn - 1);
        }
        blocks = loaderSpecClean(blocks);
        if (blocks.length() == 0) return;
        try {
            SharedPreferences sp = getSharedPreferences(LOADER_PREFS, Context.MODE_PRIVATE);
            // The snapshot is read before the edit, so counts and stamps reflect what was stored
            // before this call.
            Map<String, ?> all = sp.getAll();
            // seq is a shared counter; each store stamps its key with the next value, so a lower
            // stamp means an older write.
            long seq = sp.getLong("seq", 0L) + 1L;
            SharedPreferences.Editor ed = sp.edit();

            ed.putString("b:" + key, blocks);
            ed.putLong("t:" + key, seq);
            ed.putLong("seq", seq);

            // Example: with 24 specs stored, a new key makes 25, over the cap, so the other key
            // with the lowest stamp is removed; rewriting an existing key keeps the count at 24
            // and evicts nothing.
            int bcount = all.containsKey("b:" + key) ? 0 : 1;
            for (String k : all.keySet()) if (k.startsWith("b:")) bcount++;
            if (bcount > LOADER_PREFS_MAX) {
                String evict = null; long eseq = Long.MAX_VALUE;
                for (String k : all.keySet()) {
                    if (!k.startsWith("b:")) continue;
                    String ek = k.substring(2);
                    if (ek.equals(key)) continue;
                    Object sTs = all.get("t:" + ek);
                    // A spec with no stamp counts as 0 and is evicted first.
                    long t = (sTs instanceof Long) ? (Long) sTs : 0L;
                    if (t < eseq) { eseq = t; evict = ek; }
                }
                if (evict != null) {
                    ed.remove("b:" + evict);
                    ed.remove("t:" + evict);
                }
            }
            // apply commits in memory at once and writes to disk in the background.
            ed.apply();
        } catch (Throwable ignored) {}
    }

    // Intentionally empty.
    private void loaderLearn() {}

    private void showSplash() {
        if (webView == null) return;
        String html = "\n<!doctype html>\n<html lang=\"en\"><head>\n<meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1,viewport-fit=cover\"><meta name=\"theme-color\" content=\"#f4f8f6\"><title>OTPDesk \u00b7 Welcome</title>\n<style>\n:root{color-scheme:light;--bg:#f4f8f6;--ink:#173d34;--accent:#087f70;--muted:#769187;--line:#d9e9e1;--glow:#d8eee3}\n@media(prefers-color-scheme:dark){:root{color-scheme:dark;--bg:#101c20;--ink:#edf7f2;--accent:#71dec0;--muted:#91afa3;--line:#28443e;--glow:#1b3e34}}\n*{box-sizing:border-box}body{margin:0;min-height:100vh;min-height:100dvh;background:var(--bg);color:var(--ink);font-family:-apple-system,BlinkMacSystemFont,\"Segoe UI\",sans-serif;overflow:hidden;-webkit-font-smoothing:antialiased}\nmain{min-height:100vh;min-height:100dvh;display:grid;place-items:center;padding:24px;position:relative;isolation:isolate}\n.aura{position:absolute;width:min(95vw,540px);aspect-ratio:1;border-radius:50%;background:radial-gradient(circle,var(--glow),transparent 68%);z-index:-1;animation:breathe 5s ease-in-out infinite}\n.brand{text-align:center;animation:enter .85s cubic-bezier(.16,1,.3,1) both}\n.mark{position:relative;width:82px;height:82px;margin:0 auto 30px;border:1px solid var(--line);border-radius:27px;display:grid;place-items:center;background:var(--bg);box-shadow:0 16px 40px #123b3010;transform:rotate(-7deg)}\n.mark svg{width:45px;height:45px;fill:none;stroke:var(--accent);stroke-width:2;stroke-linecap:round;stroke-linejoin:round;transform:rotate(7deg)}\n.check{stroke-dasharray:26;stroke-dashoffset:26;animation:draw .65s .45s ease forwards}\nh1{margin:0;font-size:clamp(43px,11vw,62px);line-height:1.08;letter-spacing:-3px;font-weight:800}h1 span{color:var(--accent)}\n.tagline{margin:15px 0 0;font-size:13px;letter-spacing:.025em;color:var(--muted)}\n.progress{margin:36px auto 0;width:76px;height:3px;border-radius:9px;background:var(--line);overflow:hidden}\n.progress:after{content:\"\";display:block;width:32px;height:100%;border-radius:9px;background:var(--accent);animation:glide 1.7s cubic-bezier(.45,0,.3,1) infinite}\nfooter{position:absolute;bottom:max(30px,env(safe-area-inset-bottom));left:24px;right:24px;text-align:center;color:var(--muted);font-size:10px;letter-spacing:.16em;text-transform:uppercase;animation:enter 1s .2s both}\n.sr-only{position:absolute;width:1px;height:1px;overflow:hidden;clip-path:inset(50%)}\n@keyframes enter{from{opacity:0;translate:0 16px}to{opacity:1;translate:0 0}}\n@keyframes draw{to{stroke-dashoffset:0}}\n@keyframes glide{0%{transform:translateX(-34px)}100%{transform:translateX(80px)}}\n@keyframes breathe{50%{transform:scale(1.12);opacity:.6}}\n@media(max-height:450px){.mark{width:60px;height:60px;margin-bottom:16px}.progress{margin-top:20px}footer{bottom:15px}}\n@media(prefers-reduced-motion:reduce){*,*:after{animation:none!important}.check{stroke-dashoffset:0}.progress:after{margin:auto}}\n\n/* Continuous motion while the splash is visible. */\n.mark{animation:logoFloat 3s ease-in-out infinite}\n.mark:before{content:'';position:absolute;inset:-12px;border:2px solid transparent;border-top-color:var(--accent);border-right-color:var(--line);border-radius:36px;animation:orbitRing 2.8s linear infinite;opacity:.75}\n.mark:after{content:'';position:absolute;inset:-23px;border:1px solid var(--accent);border-radius:43px;animation:logoRipple 2.8s ease-out infinite;pointer-events:none}\n.check{animation:checkLoop 3.6s ease-in-out infinite;stroke-dasharray:26}\n.progress{width:100px;height:4px}\n.progress:after{animation:glide 1.35s ease-in-out infinite}\n@keyframes logoFloat{0%,100%{transform:translateY(0) rotate(-7deg)}50%{transform:translateY(-9px) rotate(3deg)}}\n@keyframes orbitRing{to{transform:rotate(360deg)}}\n@keyframes logoRipple{0%{transform:scale(.86);opacity:0}20%{opacity:.2}100%{transform:scale(1.3);opacity:0}}\n@keyframes checkLoop{0%,12%{stroke-dashoffset:26}40%,80%{stroke-dashoffset:0}100%{stroke-dashoffset:-26}}\n@keyframes glide{0%{transform:translateX(-34px)}100%{transform:translateX(102px)}}\n@media(prefers-reduced-motion:reduce){.mark,.mark:before,.mark:after,.check{animation:none!important}.mark:after{display:none}.check{stroke-dashoffset:0}}\n\n.progress{width:28px;height:28px;margin:30px auto 0;border:2px solid var(--line);border-top-color:var(--accent);border-right-color:var(--accent);border-radius:50%;background:transparent;overflow:visible;animation:splashSpinner .85s linear infinite}\n.progress:after{display:none}\n@keyframes splashSpinner{to{transform:rotate(360deg)}}\n/* Keep the requested loading indicator moving, even with reduced decorative motion. */\n.progress{width:34px;height:34px;border-width:3px;border-right-color:transparent;border-bottom-color:transparent;animation:splashSpinner 1s linear infinite!important;will-change:transform}\n.progress:before{content:'';position:absolute;width:6px;height:6px;top:1px;right:1px;border-radius:50%;background:var(--accent);box-shadow:0 0 8px var(--accent)}\n@media(prefers-reduced-motion:reduce){.progress{animation:splashSpinner 1.8s linear infinite!important}}\n</style></head><body>\n<main aria-label=\"OTPDesk welcome screen\">\n<div class=\"aura\" aria-hidden=\"true\"></div>\n<section class=\"brand\">\n<div class=\"mark\" aria-hidden=\"true\"><svg viewBox=\"0 0 48 48\"><path d=\"M12 9h24a5 5 0 0 1 5 5v17a5 5 0 0 1-5 5H23l-10 7v-7h-1a5 5 0 0 1-5-5V14a5 5 0 0 1 5-5Z\"/><path class=\"check\" d=\"m16 23 6 6 12-13\"/></svg></div>\n<h1>OTP<span>Desk</span></h1><p class=\"tagline\">Your number. Your next step.</p>\n<div class=\"progress\" aria-hidden=\"true\"></div><span class=\"sr-only\">Welcome to OTPDesk</span>\n</section><footer>A simpler way to connect</footer>\n</main>\n<!-- Standalone splash presentation. Let the app wrapper dismiss it when ready. -->\n<script>\n(function(){var query=matchMedia('(prefers-color-scheme: dark)');function sync(){document.querySelector('meta[name=\"theme-color\"]').content=query.matches?'#101c20':'#f4f8f6';}sync();if(query.addEventListener)query.addEventListener('change',sync);})();\n</script></body></html>\n";
        // The asset base URL lets relative references in the page resolve against the bundled web
        // assets; the splash stays until the delayed load in onCreate replaces it.
        webView.loadDataWithBaseURL("file:///android_asset/public/", html, "text/html", "UTF-8", null);
    }


    private void setupNetworkCallback() {
        try {
            connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) {
                    // Network callbacks run off the UI thread, so the toasts are posted with
                    // runOnUiThread. Coming back online only shows a prompt; it does not reload.
                    runOnUiThread(() -> { if (isOffline && webView != null) Toast.makeText(MainActivity.this, "Back online - Tap Try Again", Toast.LENGTH_SHORT).show(); });
                }
                @Override public void onLost(Network network) {
                    // Losing one network shows a toast only if no other network with internet
                    // access remains.
                    runOnUiThread(() -> { if (!isNetworkAvailable()) Toast.makeText(MainActivity.this, "Connection lost", Toast.LENGTH_SHORT).show(); });
                }
            };
            NetworkRequest request = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
            // Unregistered in onDestroy.
            connectivityManager.registerNetworkCallback(request, networkCallback);

        } catch (Exception e) {}

        // Ask for the notification permission on Android 13+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 1001);
                }
            } catch (Exception e) {}
        }
    }

    private boolean isNetworkAvailable() {
        try {
            // Answers true when the manager is not set up yet or a query throws, so code run
            // before setupNetworkCallback treats the device as online; otherwise the active
            // network must report internet capability.
            if (connectivityManager == null) return true;
            Network network = connectivityManager.getActiveNetwork();
            if (network == null) return false;
            NetworkCapabilities cap = connectivityManager.getNetworkCapabilities(network);
            return cap != null && cap.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Exception e) { return true; }
    }

    /**
     * Persists cookies whenever the activity leaves the foreground.
     */
    @Override public void onPause() { super.onPause(); CookieManager.getInstance().flush(); }

    @Override
    public void onBackPressed() {
        if (webView != null && !isOffline) {
            if (webView.canGoBack()) {
                WebBackForwardList list = webView.copyBackForwardList();
                int curIdx = list.getCurrentIndex();
                // Walks back past non-web entries, such as the local splash, to the nearest
                // http(s) page. At index 3 with entry 2 non-web and entry 1 a web page, it moves
                // -2. If no web entry is found, or while offline, the default back behaviour runs.
                for (int i = curIdx - 1; i >= 0; i--) {
                    String url = list.getItemAtIndex(i).getUrl();
                    if (url != null && url.startsWith("http")) {
                        webView.goBackOrForward(i - curIdx);
                        return;
                    }
                }
            }
            super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Its methods are called from page JavaScript on a bridge thread, not the UI thread.
     */
    private class ClipboardInterface {
        /**
         * Any page can write to the clipboard; the toast is posted to the UI thread.
         */
        @JavascriptInterface public void copy(String text) {
            ClipboardManager cb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            cb.setPrimaryClip(ClipData.newPlainText("Copied Text", text));
            runOnUiThread(() -> Toast.makeText(MainActivity.this, "Copied to clipboard", Toast.LENGTH_SHORT).show());
        }
        @JavascriptInterface public String paste() {
            // Reads are refused unless the page last started in the main WebView has TARGET_URL's
            // exact origin; a refusal and an empty clipboard both return an empty string.
            if (!isAppOrigin(bridgePageUrl)) return "";
            ClipboardManager cb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (cb.hasPrimaryClip()) {
                // Only the first clip item's text is returned; non-text clips give an empty
                // string.
                ClipData.Item item = cb.getPrimaryClip().getItemAt(0);
                if (item.getText() != null) return item.getText().toString();
            }
            return "";
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            // The callback is taken and cleared first so it can be answered only once.
            ValueCallback<Uri[]> cb = pendingFileCallback; pendingFileCallback = null;
            if (cb != null) {
                Uri[] results = null;
                // Multiple picks arrive as ClipData and a single pick as the data URI; a cancelled
                // or empty result is answered with null.
                if (resultCode == RESULT_OK) {
                    if (data != null && data.getClipData() != null) { int count = data.getClipData().getItemCount(); results = new Uri[count]; for (int i = 0; i < count; i++) results[i] = data.getClipData().getItemAt(i).getUri(); }
                    else if (data != null && data.getData() != null) results = new Uri[]{data.getData()};
                    else if (pendingCameraUri != null) results = new Uri[]{pendingCameraUri};
                }
                cb.onReceiveValue(results);
            }
            pendingCameraUri = null;
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // Runtime permission handling
    // ─────────────────────────────────────────────────────────────────────
    private boolean hasAndroidPermission(String permission) {
        // A failing check counts as not granted, so the permission is requested.
        try {
            return ContextCompat.checkSelfPermission(this, permission)
                == PackageManager.PERMISSION_GRANTED;
        } catch (Exception e) { return false; }
    }

    private void addPermissionIfMissing(List<String> out, String permission) {
        if (!hasAndroidPermission(permission)) out.add(permission);
    }

    private void requestRuntimePermissions() {
        final List<String> missing = new ArrayList<>();
        // POST_NOTIFICATIONS on Android 13+.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Only POST_NOTIFICATIONS on API 33 and later is considered; when nothing is missing,
            // or the request throws, onRuntimePermissionsSettled runs at once.
            addPermissionIfMissing(missing, android.Manifest.permission.POST_NOTIFICATIONS);
        }
        if (missing.isEmpty()) { onRuntimePermissionsSettled(); return; }
        try {
            ActivityCompat.requestPermissions(
                this, missing.toArray(new String[0]), PERMISSION_REQUEST_CODE
            );
        } catch (Exception e) {
            Log.w("Permissions", "Request failed: " + e.getMessage());
            onRuntimePermissionsSettled();
        }
    }

    // Intentionally empty.
    private void onRuntimePermissionsSettled() {}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results are only logged, pairing each permission with its grant result up to the shorter
        // array.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
                Log.d("Permissions", permissions[i] + " = "
                    + (grantResults[i] == PackageManager.PERMISSION_GRANTED ? "granted" : "denied"));
            }
            onRuntimePermissionsSettled();
        }
    }

    // Re-apply the bar appearance for the current surface.
    @Override
    public void onResume() {
        super.onResume();
        applyActiveSurface(activeSurface);
    }

    @Override public void onDestroy() {
        // Timers are cancelled before the overlay and offline views are destroyed so that no
        // queued runnable touches a destroyed WebView; the network callback is unregistered before
        // the superclass tears down.
        cancelRefreshCallbacks();
        loaderCancelTimers();
        if (loaderView != null) { loaderView.destroy(); loaderView = null; }
        if (offlineView != null) { offlineView.destroy(); offlineView = null; }
        try { if (connectivityManager != null && networkCallback != null) connectivityManager.unregisterNetworkCallback(networkCallback); } catch (Exception e) {}
        super.onDestroy();
    }
}
