/*
 * Launches the app inside Robolectric as the launcher would, and holds the helpers
 * MainActivityTest uses. launch resolves the target activity from the intent, registers a WebView
 * package and a network state with the shadows, then runs the activity through setup. setOnline
 * can change the network at any point, and idle is the only way time passes, running main-looper
 * tasks due within the span. The start test is a runnable walk through splash and web app that
 * prints what loads at each step.
 */
package com.branenor.otpdesk;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's start here: Robolectric is the host. It launches OTPDesk the way
 * Android's launcher does and prints what the screen shows at each step.
 * Run it with {@code mvn -B -q test -Dtest=Start}; the tests launch through it too.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** The launcher's intent for the app, as the package manager resolves it from the manifest. */
    static Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.branenor.otpdesk");
    }

    /** Sets the host's device state, then creates, starts and resumes the activity the intent names. */
    static ActivityController<? extends MainActivity> launch(Intent intent, boolean online) throws Exception {
        // Registers a current WebView package with the shadow before the activity is built, so
        // code that reads it during creation finds one.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "124.0.6367.82";
        ShadowWebView.setCurrentWebViewPackage(webView);
        setOnline(online);
        // The class comes from the intent's component, so the intent must name one; asSubclass
        // throws unless it is MainActivity or a subclass.
        Class<? extends MainActivity> activity = Class.forName(intent.getComponent().getClassName())
            .asSubclass(MainActivity.class);
        // setup runs create, start, post-create, resume and makes the activity visible.
        return Robolectric.buildActivity(activity, intent).setup();
    }

    /** Gives the active network the internet capability, or takes it away. */
    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A new instance has no capabilities, so offline means a network without internet rather
        // than no network.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    static void idle(long ms) {
        // Runs every task due within ms and moves the looper clock forward by that span.
        ShadowLooper.idleMainLooper(ms, MILLISECONDS);
    }

    static String title(String html) {
        // 7 is the length of "<title>"; the HTML must hold both tags, and the text between them is
        // returned.
        int start = html.indexOf("<title>") + 7;
        return html.substring(start, html.indexOf("</title>", start));
    }

    @Test
    public void start() throws Exception {
        MainActivity app = launch(launcherIntent(), true).get();
        idle(100);
        WebView web = app.getBridge().getWebView();
        ShadowWebView.LoadDataWithBaseURL splash = shadowOf(web).getLastLoadDataWithBaseURL();
        System.out.println("Splash: " + title(splash.data) + " (" + splash.baseUrl + ")");
        idle(2500);
        System.out.println("Web app: " + shadowOf(web).getLastLoadedUrl());
    }
}
