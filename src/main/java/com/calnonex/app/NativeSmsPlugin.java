/*
 * Bridges SMS features to the web layer: listing active SIM subscriptions, sending a text directly
 * through SmsManager, listing apps that handle smsto: and opening one of them pre-filled.
 * getSimCards and send check their permission alias first; if it is not granted, they request it
 * and continue in a permission callback that reads the same call. A direct send splits the body
 * into parts and registers a one-off receiver under a unique action. It then attaches one sent
 * PendingIntent per part and keeps the call alive until SmsSendReceiver has counted the results
 * and resolved it. A missing number or body rejects, and most runtime failures resolve with
 * success false and an error.
 */
package com.calnonex.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Native SMS plugin:
 *   - List the active SIM cards.
 *   - Send 1..N parts of a message from a chosen SIM (subscriptionId),
 *     reporting the per-part send result.
 *   - List installed SMS apps and open one pre-filled (smsto: + sms_body).
 */
@CapacitorPlugin(
    name = "NativeSms",
    permissions = {
        @Permission(alias = "send", strings = { "android.permission.SEND_SMS" }),
        @Permission(alias = "phone", strings = { "android.permission.READ_PHONE_STATE" })
    }
)
public class NativeSmsPlugin extends Plugin {
    private static final String TAG = "NativeSms";

    /** Lists active SIM subscriptions. Requires READ_PHONE_STATE. */
    @PluginMethod
    public void getSimCards(PluginCall call) {
        // Listing subscriptions needs READ_PHONE_STATE; the request resumes in getSimCardsCallback
        // with this same call.
        if (getPermissionState("phone") != PermissionState.GRANTED) {
            requestPermissionForAlias("phone", call, "getSimCardsCallback");
            return;
        }
        resolveSimCards(call);
    }

    @PermissionCallback
    private void getSimCardsCallback(PluginCall call) {
        // On denial the call resolves with supported false instead of rejecting, so the caller can
        // tell a refused permission from a device with no active SIMs, which gives supported true
        // and an empty list.
        if (getPermissionState("phone") != PermissionState.GRANTED) {
            // Without this permission we can't enumerate SIMs — but the
            // caller can still send using the system default SIM.
            JSObject ret = new JSObject();
            ret.put("supported", false);
            ret.put("cards", new JSArray());
            call.resolve(ret);
            return;
        }
        resolveSimCards(call);
    }

    // Builds one card per active subscription, turning missing text fields into empty strings. The
    // subscriptionId field is the value send accepts for choosing a SIM.
    private void resolveSimCards(PluginCall call) {
        JSArray cards = new JSArray();
        try {
            SubscriptionManager sm = SubscriptionManager.from(getContext());
            List<SubscriptionInfo> subs = sm.getActiveSubscriptionInfoList();
            // A null list, such as when no SIM is active, yields an empty cards array that is
            // still reported with supported true.
            if (subs != null) {
                for (SubscriptionInfo info : subs) {
                    JSObject card = new JSObject();
                    card.put("subscriptionId", info.getSubscriptionId());
                    card.put("slotIndex", info.getSimSlotIndex());
                    String number = info.getNumber();
                    // The phone number is often unknown to the system, so null becomes an empty
                    // string.
                    card.put("displayNumber", number != null ? number : "");
                    String carrierName =
                        info.getCarrierName() != null ? info.getCarrierName().toString() : "";
                    card.put("carrierName", carrierName);
                    // Display name falls back to the carrier name.
                    card.put("displayName",
                        info.getDisplayName() != null ? info.getDisplayName().toString() : carrierName);
                    cards.put(card);
                }
            }
        } catch (Exception e) {
            // Cards added before the exception stay in the array and are still returned.
            Log.e(TAG, "getSimCards failed", e);
        }
        JSObject ret = new JSObject();
        ret.put("supported", true);
        ret.put("cards", cards);
        call.resolve(ret);
    }

    /**
     * Sends `body` to `to` from `subscriptionId` (or the system default SIM
     * when omitted). Resolves once every part's result has been reported
     * back, or on the first failed part.
     */
    @PluginMethod
    public void send(PluginCall call) {
        String to = call.getString("to");
        String body = call.getString("body");
        // subscriptionId is optional; null later selects the system default SIM.
        Integer subscriptionId = call.getInt("subscriptionId", null);
        // An empty number rejects, but an empty body passes; only a null body is refused.
        if (to == null || to.isEmpty()) {
            call.reject("رقم الهاتف مطلوب");
            return;
        }
        if (body == null) {
            call.reject("نص الرسالة مطلوب");
            return;
        }
        if (getPermissionState("send") != PermissionState.GRANTED) {
            // The request resumes in sendSmsCallback, which reads the options again from the saved
            // call.
            requestPermissionForAlias("send", call, "sendSmsCallback");
            return;
        }
        sendSmsNow(call, to, body, subscriptionId);
    }

    @PermissionCallback
    private void sendSmsCallback(PluginCall call) {
        // A refused permission resolves with success false rather than rejecting, matching the
        // other send failures.
        if (getPermissionState("send") != PermissionState.GRANTED) {
            JSObject fail = new JSObject();
            fail.put("success", false);
            fail.put("error", "تم رفض إذن إرسال SMS");
            call.resolve(fail);
            return;
        }
        // The options are read again from the call because the checked locals do not survive the
        // permission round trip; they were already validated before the request.
        sendSmsNow(
            call,
            call.getString("to"),
            call.getString("body"),
            call.getInt("subscriptionId", null)
        );
    }

    private void sendSmsNow(PluginCall call, String to, String body, Integer subscriptionId) {
        SmsSendReceiver receiver = null;
        try {
            SmsManager smsManager = subscriptionId != null
                ? SmsManager.getSmsManagerForSubscriptionId(subscriptionId)
                : SmsManager.getDefault();

            // divideMessage splits the body into SMS-sized parts. For example, a plain
            // 200-character text gives two parts, and the receiver then waits for two sent
            // results.
            ArrayList<String> parts = smsManager.divideMessage(body);
            // The nanoTime suffix gives each send its own action, so concurrent sends never count
            // each other's results.
            String action = getContext().getPackageName() + ".SMS_SENT." + System.nanoTime();
            // The receiver is created and registered before any part is sent, so no sent result
            // can arrive before it is listening.
            receiver = new SmsSendReceiver(action, call, parts.size());

            IntentFilter filter = new IntentFilter(action);
            // From Android 13 the flagged overload is used, marking the receiver as not exported
            // so other apps cannot deliver to it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                getContext().registerReceiver(receiver, filter);
            }

            // One PendingIntent per part; the request code i keeps them distinct. Intents that are
            // otherwise equal would share one PendingIntent under FLAG_UPDATE_CURRENT, so three
            // parts use the codes 0, 1 and 2.
            ArrayList<PendingIntent> sentIntents = new ArrayList<>();
            for (int i = 0; i < parts.size(); i++) {
                Intent intent = new Intent(action);
                // Setting the package makes the sent broadcast explicit to this app.
                intent.setPackage(getContext().getPackageName());
                sentIntents.add(PendingIntent.getBroadcast(
                    getContext(),
                    i,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                ));
            }

            // The call is kept alive before sending, because the receiver resolves it after this
            // method returns.
            call.setKeepAlive(true);
            // A single part goes through sendTextMessage with the first PendingIntent, and the
            // receiver expects exactly one result.
            if (parts.size() == 1) {
                smsManager.sendTextMessage(to, null, body, sentIntents.get(0), null);
            } else {
                smsManager.sendMultipartTextMessage(to, null, parts, sentIntents, null);
            }
        } catch (Exception e) {
            Log.e(TAG, "SMS send failed", e);
            // If registration itself threw, unregistering fails as well; that error is ignored.
            if (receiver != null) {
                try { getContext().unregisterReceiver(receiver); } catch (Exception ignored) {}
            }
            JSObject fail = new JSObject();
            fail.put("success", false);
            // Some exceptions carry no message, so a default error text is used.
            fail.put("error", e.getMessage() != null ? e.getMessage() : "تعذر إرسال الرسالة");
            call.resolve(fail);
        }
    }

    /** Returns the list of installed SMS-capable apps. */
    @PluginMethod
    public void getInstalledSmsApps(PluginCall call) {
        JSArray apps = new JSArray();
        try {
            PackageManager pm = getContext().getPackageManager();
            // The default SMS package can be null, and then no entry is marked as the default.
            String defaultSms = Telephony.Sms.getDefaultSmsPackage(getContext());

            // Query all apps that can handle smsto: scheme
            Intent smsIntent = new Intent(Intent.ACTION_SENDTO);
            smsIntent.setData(Uri.parse("smsto:"));
            // Each matching activity becomes one entry, so a package with several smsto:
            // activities appears more than once.
            List<ResolveInfo> activities = pm.queryIntentActivities(smsIntent, 0);

            boolean defaultFound = false;
            for (ResolveInfo ri : activities) {
                String pkg = ri.activityInfo.packageName;
                String label = ri.loadLabel(pm).toString();
                boolean isDefault = pkg.equals(defaultSms);
                if (isDefault) defaultFound = true;

                JSObject app = new JSObject();
                app.put("packageName", pkg);
                app.put("appName", label);
                app.put("isDefault", isDefault);
                app.put("activityName", ri.activityInfo.name);
                apps.put(app);
            }

            // If default SMS app wasn't in smsto: list but is known, add it
            if (!defaultFound && defaultSms != null) {
                try {
                    ApplicationInfo appInfo = pm.getApplicationInfo(defaultSms, 0);
                    String label = pm.getApplicationLabel(appInfo).toString();
                    JSObject app = new JSObject();
                    app.put("packageName", defaultSms);
                    app.put("appName", label);
                    app.put("isDefault", true);
                    app.put("activityName", "");
                    apps.put(app);
                } catch (Exception ignored) {}
            }
        } catch (Exception e) {
            // Entries collected before the exception are still returned.
            Log.e(TAG, "getInstalledSmsApps failed", e);
        }

        JSObject ret = new JSObject();
        ret.put("apps", apps);
        call.resolve(ret);
    }

    /**
     * Opens the chosen SMS app with number + pre-filled body.
     * The user then taps "send" inside the app.
     */
    @PluginMethod
    public void sendViaApp(PluginCall call) {
        String to = call.getString("to");
        String body = call.getString("body");
        String packageName = call.getString("packageName", null);
        String activityName = call.getString("activityName", null);

        // The same checks as in send: an empty number rejects, and an empty body is allowed.
        if (to == null || to.isEmpty()) {
            call.reject("رقم الهاتف مطلوب");
            return;
        }
        if (body == null) {
            call.reject("نص الرسالة مطلوب");
            return;
        }

        try {
            Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
            // The number goes into the smsto: URI, and the text goes in the sms_body extra that
            // messaging apps read for a pre-filled draft.
            sendIntent.setData(Uri.parse("smsto:" + to));
            sendIntent.putExtra("sms_body", body);

            // With both names given, the exact component opens. With only a package, Android picks
            // a matching activity in it. With neither, the default SMS app is used, or any handler
            // if no default is known.
            if (packageName != null && !packageName.isEmpty()) {
                if (activityName != null && !activityName.isEmpty()) {
                    // Explicit target activity
                    sendIntent.setComponent(new ComponentName(packageName, activityName));
                } else {
                    sendIntent.setPackage(packageName);
                }
                // NEW_TASK lets startActivity work when the context is not an Activity.
                sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                // Fallback: target the default SMS app when one is known
                String defaultSms = Telephony.Sms.getDefaultSmsPackage(getContext());
                if (defaultSms != null) {
                    sendIntent.setPackage(defaultSms);
                }
                sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            // An exception here, such as no app handling the intent, is resolved as success false
            // below. Success true only means the app opened, not that the message was sent.
            getContext().startActivity(sendIntent);

            JSObject ret = new JSObject();
            ret.put("success", true);
            call.resolve(ret);
        } catch (Exception e) {
            Log.e(TAG, "sendViaApp failed", e);
            JSObject fail = new JSObject();
            fail.put("success", false);
            fail.put("error", e.getMessage() != null ? e.getMessage() : "تعذر فتح تطبيق الرسائل");
            call.resolve(fail);
        }
    }

    /**
     * Counts per-part sent results for one send and resolves the call on
     * the first failure or once all parts have succeeded.
     */
    private final class SmsSendReceiver extends BroadcastReceiver {
        /**
         * The unique action of this send, compared with each intent so unrelated broadcasts are
         * ignored.
         */
        private final String action;
        private final PluginCall call;
        /**
         * Parts still waiting for a sent result, starting at the part count.
         */
        private int remaining;
        /**
         * Set once the call has been resolved, so later broadcasts change nothing.
         */
        private boolean finished;

        private SmsSendReceiver(String action, PluginCall call, int expectedParts) {
            this.action = action;
            this.call = call;
            this.remaining = expectedParts;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive after finishing are dropped, such as results for later parts
            // after one part has failed.
            if (finished || !action.equals(intent.getAction())) return;
            // The result code set by the sender of the PendingIntent: RESULT_OK on success, or an
            // SmsManager error code otherwise.
            int resultCode = getResultCode();
            if (resultCode != Activity.RESULT_OK) {
                // The first failed part resolves immediately with its code. If part 1 of 3 fails,
                // success is false and parts 2 and 3 are ignored.
                finish(false, "رفضت شبكة الهاتف إرسال الرسالة (رمز الخطأ " + resultCode + ")");
                return;
            }
            // The call resolves only after every part has succeeded. For example, three parts
            // count down 3, 2, 1, 0 and then resolve with success true.
            remaining--;
            if (remaining == 0) {
                finish(true, null);
            }
        }

        private void finish(boolean success, String error) {
            // Guards against a second resolve if finish is reached twice.
            if (finished) return;
            finished = true;
            try {
                // Unregistering is wrapped in a try because the receiver might already be
                // unregistered.
                getContext().unregisterReceiver(this);
            } catch (Exception ignored) {
            }
            // Keep-alive is cleared before the final resolve, so the call is released once this
            // single result is delivered.
            call.setKeepAlive(false);
            JSObject result = new JSObject();
            result.put("success", success);
            if (error != null) result.put("error", error);
            call.resolve(result);
        }
    }
}
