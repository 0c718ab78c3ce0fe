/*
 * Tests the NativeSms plugin against a faked telephony stack. Each launch registers a proxy ISms
 * binder so SmsManager can resolve the preferred subscription, then grants only the permissions
 * the test names. Calls that need any other permission open the dialog that Host.answerPermission
 * answers. Sends are checked through the shadowed SmsManager's last sent params, and delivery
 * results are fed back by firing each part's sent PendingIntent. The app-list and open-in-app
 * cases use resolve infos registered for the SENDTO smsto: intent together with the shadowed
 * default SMS package.
 */
package com.calnonex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import com.android.internal.telephony.ISms;
import com.getcapacitor.JSObject;

import java.lang.reflect.Proxy;

import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTelephony;

@RunWith(RobolectricTestRunner.class)
public class NativeSmsPluginTest {

    /** The device's SMS service answers which SIM sends by default (SIM 1). */
    private static MainActivity launch(String... granted) {
        // The proxy answers asBinder with this one Binder, so the service manager can hand it out
        // as the isms service.
        Binder binder = new Binder();
        ISms sms = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[] {ISms.class},
            (proxy, method, args) -> switch (method.getName()) {
                case "asBinder" -> binder;
                case "getPreferredSmsSubscription" -> 1;
                default -> false; // isImsSmsSupportedForSubscriber: plain SMS, not over IMS
            });
        // Registered before Host.launch, so the service is present from the moment the activity
        // starts.
        ShadowServiceManager.addBinderService("isms", ISms.class, sms);
        MainActivity activity = Host.launch();
        // Permissions left unlisted stay ungranted, so a plain launch() fails every permission
        // check.
        shadowOf(activity.getApplication()).grantPermissions(granted);
        return activity;
    }

    /** The radio reports one part's result on its sent intent. */
    private static void report(MainActivity activity, PendingIntent sent, int result) throws Exception {
        // Sending with a result code delivers that code to the receiver behind the PendingIntent,
        // as the radio would, and the idle lets that receiver run.
        sent.send(activity, result, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void simCardsListTheActiveSubscriptions() throws Exception {
        MainActivity activity = launch(Manifest.permission.READ_PHONE_STATE);
        // The second subscription has neither a number nor a display name, so it exercises both
        // the empty number and the carrier-name fallback.
        shadowOf(activity.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setNumber("+970599000001")
                .setCarrierName("Jawwal").setDisplayName("SIM 1").buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setCarrierName("Ooredoo")
                .buildSubscriptionInfo());

        JSObject r = Host.call(activity, "NativeSms", "getSimCards", "{}").result;
        assertTrue(r.getBool("supported"));
        JSONArray cards = r.getJSONArray("cards");
        assertEquals(2, cards.length());
        JSObject first = JSObject.fromJSONObject(cards.getJSONObject(0));
        assertEquals(1, (int) first.getInteger("subscriptionId"));
        assertEquals(0, (int) first.getInteger("slotIndex"));
        assertEquals("+970599000001", first.getString("displayNumber"));
        assertEquals("Jawwal", first.getString("carrierName"));
        assertEquals("SIM 1", first.getString("displayName"));
        // A missing number comes back as an empty string rather than being left out of the card.
        assertEquals("", cards.getJSONObject(1).getString("displayNumber"));
        assertEquals("the carrier stands for a missing name", "Ooredoo", cards.getJSONObject(1).getString("displayName"));
    }

    @Test
    public void simCardsWithThePhonePermissionDeniedAreUnsupported() throws Exception {
        MainActivity activity = launch();
        Host.Web web = Host.call(activity, "NativeSms", "getSimCards", "{}");
        assertNull("asks first", web.result);
        // Denying READ_PHONE_STATE resolves the call with supported false and an empty list
        // instead of rejecting it.
        Host.answerPermission(activity, false);
        assertFalse(web.result.getBool("supported"));
        assertEquals(0, web.result.getJSONArray("cards").length());
    }

    @Test
    public void sendSucceedsOnceThePartIsSentFromTheDefaultSim() throws Exception {
        MainActivity activity = launch(Manifest.permission.SEND_SMS);
        Host.Web web = Host.call(activity, "NativeSms", "send", "{\"to\":\"0599000002\",\"body\":\"السلام عليكم\"}");
        // A short body goes out as one text message from the default manager, and the call stays
        // open until that message's sent intent reports.
        var sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
        assertEquals("0599000002", sent.getDestinationAddress());
        assertEquals("السلام عليكم", sent.getText());
        assertNull(web.result);

        report(activity, sent.getSentIntent(), Activity.RESULT_OK);
        assertTrue(web.result.getBool("success"));
    }

    @Test
    public void longSendFromAChosenSimNeedsEveryPartAndFailsOnABadOne() throws Exception {
        MainActivity activity = launch(Manifest.permission.SEND_SMS);
        // 400 characters are more than one SMS segment holds, so the multipart API is used and it
        // hands back one sent intent per part.
        String body = "x".repeat(400);
        Host.Web web = Host.call(activity, "NativeSms", "send", "{\"to\":\"0599\",\"body\":\"" + body + "\",\"subscriptionId\":2}");
        // With subscriptionId 2 the text must go through that subscription's manager rather than
        // the default one.
        var sent = shadowOf(SmsManager.getSmsManagerForSubscriptionId(2)).getLastSentMultipartTextMessageParams();
        List<PendingIntent> parts = sent.getSentIntents();
        assertEquals(body, String.join("", sent.getParts()));
        assertTrue(parts.size() > 1);
        // Every part except the last reports OK, and the call must stay unanswered until all parts
        // have reported.
        for (int i = 0; i < parts.size() - 1; i++) report(activity, parts.get(i), Activity.RESULT_OK);
        assertNull("one part still out", web.result);
        report(activity, parts.get(parts.size() - 1), Activity.RESULT_OK);
        assertTrue(web.result.getBool("success"));

        web = Host.call(activity, "NativeSms", "send", "{\"to\":\"0599\",\"body\":\"" + body + "\"}");
        parts = shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getSentIntents();
        // A generic failure on the first part settles the call as failed without waiting for the
        // other parts. RESULT_ERROR_GENERIC_FAILURE is 1, so the check looks for that code in the
        // error text.
        report(activity, parts.get(0), SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        assertFalse(web.result.getBool("success"));
        assertTrue(web.result.getString("error"), web.result.getString("error").contains("1"));
    }

    @Test
    public void sendWithoutANumberIsRejectedAndWithoutPermissionFails() throws Exception {
        MainActivity activity = launch();
        // A missing to field rejects the call outright, before any permission is asked.
        assertEquals("رقم الهاتف مطلوب", Host.call(activity, "NativeSms", "send", "{\"body\":\"x\"}").rejected);

        Host.Web web = Host.call(activity, "NativeSms", "send", "{\"to\":\"0599\",\"body\":\"x\"}");
        // Without SEND_SMS the plugin asks for it, and a denial resolves success false rather than
        // rejecting.
        Host.answerPermission(activity, false);
        assertFalse(web.result.getBool("success"));
        assertEquals("تم رفض إذن إرسال SMS", web.result.getString("error"));
    }

    /**
     * Registers an activity that answers ACTION_SENDTO for smsto:, and its label is expected back
     * as appName.
     */
    private static void smsApp(ShadowPackageManager pm, String pkg, String activity, String label) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = activity;
        ri.activityInfo.applicationInfo = new ApplicationInfo();
        ri.activityInfo.applicationInfo.packageName = pkg;
        ri.nonLocalizedLabel = label;
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")), ri);
    }

    @Test
    public void installedSmsAppsMarkTheDefaultAndAddItWhenMissing() throws Exception {
        MainActivity activity = launch();
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        smsApp(pm, "com.example.messages", "com.example.messages.Compose", "Messages");
        smsApp(pm, "com.example.chat", "com.example.chat.Send", "Chat");
        // Making the second app the default checks isDefault on an entry that is already listed.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.chat");

        JSONArray apps = Host.call(activity, "NativeSms", "getInstalledSmsApps", "{}").result.getJSONArray("apps");
        assertEquals(2, apps.length());
        assertEquals("Messages", apps.getJSONObject(0).getString("appName"));
        assertFalse(apps.getJSONObject(0).getBoolean("isDefault"));
        assertEquals("com.example.chat.Send", apps.getJSONObject(1).getString("activityName"));
        assertTrue(apps.getJSONObject(1).getBoolean("isDefault"));

        PackageInfo sms = new PackageInfo();
        sms.packageName = "com.example.sms";
        sms.applicationInfo = new ApplicationInfo();
        sms.applicationInfo.packageName = "com.example.sms";
        sms.applicationInfo.nonLocalizedLabel = "SMS";
        // This package resolves no SENDTO intent, yet as the default SMS package it must still be
        // listed. It is expected after the resolved apps, with its application label as appName.
        pm.installPackage(sms);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.sms");
        apps = Host.call(activity, "NativeSms", "getInstalledSmsApps", "{}").result.getJSONArray("apps");
        assertEquals(3, apps.length());
        assertEquals("com.example.sms", apps.getJSONObject(2).getString("packageName"));
        assertEquals("SMS", apps.getJSONObject(2).getString("appName"));
        assertTrue(apps.getJSONObject(2).getBoolean("isDefault"));
    }

    /**
     * Calls sendViaApp and checks the shape every launch shares: SENDTO to smsto: plus the number,
     * with the text in sms_body. The intent is returned so each caller can check its own target.
     */
    private static Intent opened(MainActivity activity, String options) throws Exception {
        Host.Web web = Host.call(activity, "NativeSms", "sendViaApp", options);
        assertTrue(web.result.getBool("success"));
        Intent i = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, i.getAction());
        assertEquals("smsto:0599", i.getDataString());
        assertEquals("مرحبا", i.getStringExtra("sms_body"));
        return i;
    }

    @Test
    public void sendViaAppOpensTheComponentThePackageOrTheDefaultApp() throws Exception {
        MainActivity activity = launch();
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.example.chat");
        String msg = "\"to\":\"0599\",\"body\":\"مرحبا\"";

        // Both names give an explicit component, and a package alone only limits the intent to
        // that package. Only with neither given is the default SMS package used.
        assertEquals(new ComponentName("com.example.messages", "com.example.messages.Compose"), opened(activity,
            "{" + msg + ",\"packageName\":\"com.example.messages\",\"activityName\":\"com.example.messages.Compose\"}").getComponent());
        assertEquals("com.example.messages", opened(activity, "{" + msg + ",\"packageName\":\"com.example.messages\"}").getPackage());
        assertEquals("com.example.chat", opened(activity, "{" + msg + "}").getPackage());

        assertEquals("رقم الهاتف مطلوب", Host.call(activity, "NativeSms", "sendViaApp", "{\"body\":\"x\"}").rejected);
        // checkActivities makes starting an unresolvable intent fail, so an unknown package
        // resolves success false with an error instead of launching anything.
        shadowOf(activity.getApplication()).checkActivities(true);
        Host.Web none = Host.call(activity, "NativeSms", "sendViaApp", "{" + msg + ",\"packageName\":\"com.example.none\"}");
        assertFalse(none.result.getBool("success"));
        assertTrue(none.result.has("error"));
    }
}
