/*
 * Exposes fingerprint authentication to the web layer through two calls: isAvailable reports
 * whether a strong biometric can be used, and authenticate shows the system prompt and later
 * resolves the same call from the prompt's callback. Both calls ask BiometricManager about
 * BIOMETRIC_STRONG first. Errors are resolved as a result object, such as available false or
 * success false with an error text, and neither call rejects.
 */
package com.calnonex.app;

import android.util.Log;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Native biometric (fingerprint) auth via the AndroidX BiometricPrompt.
 */
@CapacitorPlugin(name = "NativeBiometric")
public class NativeBiometricPlugin extends Plugin {
    private static final String TAG = "NativeBiometric";
    private static final int AUTH_REQUEST_CODE = 9001;

    @PluginMethod
    public void isAvailable(PluginCall call) {
        try {
            BiometricManager mgr = BiometricManager.from(getContext());
            // Any result other than BIOMETRIC_SUCCESS, such as no enrolled fingerprint or no
            // suitable hardware, is reported as available false.
            int can = mgr.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
            JSObject out = new JSObject();
            out.put("available", can == BiometricManager.BIOMETRIC_SUCCESS);
            call.resolve(out);
        } catch (Exception e) {
            Log.e(TAG, "isAvailable failed", e);
            JSObject out = new JSObject();
            out.put("available", false);
            call.resolve(out);
        }
    }

    @PluginMethod
    public void authenticate(PluginCall call) {
        // A missing title or subtitle falls back to the built-in Arabic default text.
        String title = call.getString("title", "تسجيل الدخول بالبصمة");
        String subtitle = call.getString("subtitle", "ضع إصبعك على المستشعر");

        try {
            BiometricManager mgr = BiometricManager.from(getContext());
            int can = mgr.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
            // Availability is checked again here, so a device without a usable strong biometric
            // gets a resolved failure and no prompt is shown.
            if (can != BiometricManager.BIOMETRIC_SUCCESS) {
                JSObject fail = new JSObject();
                fail.put("success", false);
                fail.put("error", "البصمة غير متاحة على هذا الجهاز");
                call.resolve(fail);
                return;
            }

            // The callback resolves the call later, once the prompt finishes; only success and
            // error resolve it, so the web side waits while the user retries.
            BiometricPrompt.AuthenticationCallback cb = new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                    JSObject ok = new JSObject();
                    ok.put("success", true);
                    call.resolve(ok);
                }

                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    // User cancel / negative button / lockout.
                    JSObject fail = new JSObject();
                    fail.put("success", false);
                    // errString can be null, so the default message is used in that case.
                    fail.put("error", errString != null ? errString.toString() : "فشل التحقق");
                    call.resolve(fail);
                }

                @Override
                public void onAuthenticationFailed() {
                    // Single failed attempt — prompt stays open for another try.
                }
            };

            // The prompt is built and shown on the UI thread, while the surrounding method may run
            // off it; any exception there is resolved as a failure inside the posted task.
            getActivity().runOnUiThread(() -> {
                try {
                    BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                            .setTitle(title)
                            .setSubtitle(subtitle)
                            .setNegativeButtonText("إلغاء")
                            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                            .build();
                    // The main executor makes the callback methods run on the main thread.
                    BiometricPrompt prompt = new BiometricPrompt(
                            getActivity(),
                            getContext().getMainExecutor(),
                            cb);
                    prompt.authenticate(info);
                } catch (Exception e) {
                    Log.e(TAG, "authenticate UI failed", e);
                    JSObject fail = new JSObject();
                    fail.put("success", false);
                    fail.put("error", e.getMessage());
                    call.resolve(fail);
                }
            });

            // Keep the call alive while the prompt is shown.
            call.setKeepAlive(true);
        } catch (Exception e) {
            // Only failures from the availability check or from posting the UI task reach this
            // handler.
            Log.e(TAG, "authenticate failed", e);
            JSObject fail = new JSObject();
            fail.put("success", false);
            fail.put("error", e.getMessage());
            call.resolve(fail);
        }
    }
}
