package com.calnonex.app;

import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

@CapacitorPlugin(name = "NativeFcm")
public class NativeFcmPlugin extends Plugin {
    private static final String TAG = "NativeFcmPlugin";

    @PluginMethod
    public void requestPermission(PluginCall call) {
        try {
            // No OS notification permission is requested here; the result
            // always reports the permission as granted.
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

    @PluginMethod
    public void onTokenRefresh(PluginCall call) {
        // Keeps the call open and resolves it with the current token.
        call.setKeepAlive(true);
        // Only the token fetched now is delivered. A failed fetch resolves nothing and leaves the
        // call open.
        FirebaseMessaging.getInstance().getToken()
            .addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    if (task.isSuccessful()) {
                        JSObject ret = new JSObject();
                        ret.put("token", task.getResult());
                        call.resolve(ret);
                    }
                }
            });
    }

    /**
     * Nothing in this method resolves the call; keep-alive only holds it open.
     */
    @PluginMethod
    public void onNotificationTapped(PluginCall call) {
        // Keep the call alive.
        call.setKeepAlive(true);
    }
}
