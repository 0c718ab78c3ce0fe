package com.calnonex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;
import com.google.firebase.provider.FirebaseInitProvider;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part on Robolectric: what the device gives the app before it starts, and the web
 * side's calls through the bridge.
 */
final class Host {

    private Host() {}

    /** The device: a WebView package and the content providers Android starts. */
    static void prepare() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.calnonex.app.firebaseinitprovider");
    }

    static MainActivity launch() {
        return start(null).get();
    }

    /** Starts MainActivity as Android does, opened by `intent` (null for the launcher's). */
    static ActivityController<MainActivity> start(Intent intent) {
        prepare();
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Calls a plugin method as the web side does and waits until the plugin thread is done. */
    static Web call(MainActivity activity, String plugin, String method, String json) throws Exception {
        Bridge bridge = activity.getBridge();
        Web web = new Web(bridge);
        bridge.callPluginMethod(plugin, method, new PluginCall(web, plugin, "cb", method, new JSObject(json)));
        settle(bridge);
        return web;
    }

    /** Lets the plugin thread and then the main thread run what they were handed. */
    static void settle(Bridge bridge) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        bridge.execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user answers the permission dialog that the plugin's request opened. */
    static void answerPermission(MainActivity activity, boolean granted) {
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] asked = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        if (granted) shadowOf(activity.getApplication()).grantPermissions(asked);
        int[] answers = new int[asked.length];
        Arrays.fill(answers, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, answers));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread run until the web side has had `answers` answers, as async work ends. */
    static void await(Web web, int answers) throws InterruptedException {
        for (int i = 0; i < 500 && web.answers < answers; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The web side of one call: the last answer it got. */
    static final class Web extends MessageHandler {
        JSObject result;
        String rejected;
        int answers;

        Web(Bridge bridge) {
            super(bridge, bridge.getWebView(), null);
        }

        @Override
        public void sendResponseMessage(PluginCall call, PluginResult ok, PluginResult error) {
            answers++;
            try {
                if (error != null) rejected = new JSObject(error.toString()).getString("message");
                else result = new JSObject(ok != null ? ok.toString() : "{}");
            } catch (org.json.JSONException e) {
                throw new AssertionError(e);
            }
        }
    }
}
