package de.evvetia.taschendoc;

import android.webkit.JsPromptResult;

import com.zalvotor.tracking.TrackerFiles;

import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebView;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the page's part, which Robolectric's WebView can't run: opens Cordova's bridge as
 * cordova.js does (prompt "gap_init:" with its EVAL_BRIDGE mode, 3), then makes the page's
 * cordova.exec calls through the PluginManager that Cordova built, and reads each answer from the
 * JavaScript that the bridge hands to the page.
 */
final class Page {

    private final SystemWebView webView;
    private final PluginManager pluginManager;
    /**
     * Counts exec calls so that each gets a fresh callback id, starting at ZalvoTor1.
     */
    private int callbacks;

    Page(MainActivity activity) throws InterruptedException {
        webView = activity.findViewById(100); // the id CordovaActivity gives its web view
        pluginManager = webView.getCordovaWebView().getPluginManager();
        // The bridge's answer to the prompt isn't needed, since exec goes to the PluginManager
        // directly.
        webView.getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html", "", "gap_init:3",
                new JsPromptResult(result -> { }));
        // The plugin starts its tracker on Cordova's thread pool; the tracker's start makes its
        // pending dir. The page's calls come after that.
        File pending = TrackerFiles.pendingDir(activity);
        TrackerFiles.await("the tracker's start", pending::isDirectory);
        // The dir appears partway through the start; the pause gives the rest of the start time to
        // finish.
        Thread.sleep(100);
    }

    /** What cordova.exec(ok, fail, "ZalvoTor", action, args) answers, as a callbackFromNative call. */
    String exec(String action, String args) throws InterruptedException {
        String callbackId = "ZalvoTor" + ++callbacks;
        // cordova.js calls through the web view's JavaScript interface, which runs off the UI thread
        Thread bridge = new Thread(() -> pluginManager.exec("ZalvoTor", action, callbackId, args));
        bridge.start();
        // Joining makes sure the plugin has handed over its result before the looper runs.
        bridge.join();
        // Runs the JavaScript that the bridge posted to the UI thread.
        ShadowLooper.idleMainLooper();
        String answer = shadowOf(webView).getLastEvaluatedJavascript();
        // An answer carrying another call's id belongs to an earlier call, so it counts as no
        // answer.
        return answer != null && answer.contains("'" + callbackId + "'") ? answer : "no answer";
    }
}
