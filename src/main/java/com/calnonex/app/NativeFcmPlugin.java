package com.calnonex.app;

import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

@CapacitorPlugin(
    name = "NativeFcm",
    permissions = {
        @Permission(alias = "notifications", strings = { "android.permission.POST_NOTIFICATIONS" })
    }
)
public class NativeFcmPlugin extends Plugin {
    private static final String TAG = "NativeFcmPlugin";

    /** The kept onTokenRefresh call, which QuranFcmService hands each new token to. */
    private static PluginCall tokenRefreshCall;
    private PluginCall tappedCall;
    /** The url of a tap that opened the app before the web side asked for taps. */
    private String tappedUrl;

    @PluginMethod
    public void requestPermission(PluginCall call) {
        try {
            // Android asks for notifications only from 13 on; the answer resumes in
            // notificationsCallback with the same call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && getPermissionState("notifications") != PermissionState.GRANTED) {
                requestPermissionForAlias("notifications", call, "notificationsCallback");
                return;
            }
            JSObject ret = new JSObject();
            ret.put("granted", true);
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "requestPermission failed", e);
            JSObject ret = new JSObject();
            ret.put("granted", false);
            call.resolve(ret);
        }
    }

    @PermissionCallback
    private void notificationsCallback(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("granted", getPermissionState("notifications") == PermissionState.GRANTED);
        call.resolve(ret);
    }

    @PluginMethod
    public void getToken(PluginCall call) {
        // The fetch is asynchronous, and the call is settled in the listener. A failure rejects
        // here, unlike the other plugins, which resolve with success false.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (!task.isSuccessful()) {
                            // The task's exception is only logged; the caller gets a fixed
                            // message.
                            Log.w(TAG, "Fetching FCM token failed", task.getException());
                            call.reject("Failed to get FCM token");
                            return;
                        }

                        // Current FCM registration token
                        String token = task.getResult();
                        JSObject ret = new JSObject();
                        ret.put("token", token);
                        call.resolve(ret);
                    }
                });
    }

    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    public void onTokenRefresh(PluginCall call) {
        // Keeps the call open and resolves it with the current token, then with each new one.
        call.setKeepAlive(true);
        tokenRefreshCall = call;
        // A failed fetch rejects, as in getToken, and leaves the call open for the next new token.
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (task.isSuccessful()) {
                        JSObject ret = new JSObject();
                        ret.put("token", task.getResult());
                        call.resolve(ret);
                    } else {
                        Log.w(TAG, "Fetching FCM token failed", task.getException());
                        call.reject("Failed to get FCM token");
                    }
                }
            });
    }

    /** Called by QuranFcmService when Firebase rotates the token. */
    static void newToken(String token) {
        PluginCall call = tokenRefreshCall;
        if (call == null) return;
        JSObject ret = new JSObject();
        ret.put("token", token);
        call.resolve(ret);
    }

    /**
     * Kept open: resolved with {url} for each notification tap that opens or brings back the app,
     * including one that opened it before this call.
     */
    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    public void onNotificationTapped(PluginCall call) {
        // Keep the call alive.
        call.setKeepAlive(true);
        tappedCall = call;
        sendTapped();
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        String url = intent.getStringExtra("notification_url");
        if (url == null) return;
        tappedUrl = url;
        sendTapped();
    }

    private void sendTapped() {
        if (tappedCall == null || tappedUrl == null) return;
        JSObject ret = new JSObject();
        ret.put("url", tappedUrl);
        tappedUrl = null;
        tappedCall.resolve(ret);
    }
}
