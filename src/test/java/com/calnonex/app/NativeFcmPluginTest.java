/*
 * Exercises the NativeFcm plugin and QuranFcmService, which receives messages and new tokens.
 * Plugin methods are called through Host as the web side would call them, and Host.await idles the
 * looper where the answer arrives asynchronously. Tests run in name order because the messaging
 * SDK caches its token in statics, so the getToken test must run before any test installs
 * PlayServices. Posted notifications are read back from the shadowed NotificationManager to check
 * the channel, the text, and the target and extras of the tap intent.
 */
package com.calnonex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.PluginMethod;
import com.getcapacitor.PluginMethodHandle;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import playservices.PlayServices;

/** The SDK keeps its token in statics that outlive a test: the fetch without Google Play services runs first. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class NativeFcmPluginTest {

    @Test
    public void getTokenComesFromPlayServicesAndFailsWithoutThem() throws Exception {
        MainActivity activity = Host.launch();
        Host.Web web = Host.call(activity, "NativeFcm", "getToken", "{}");
        // The token fetch finishes off the main thread, so the looper is idled until exactly one
        // answer has arrived.
        Host.await(web, 1);
        assertEquals("Failed to get FCM token", web.rejected);
        web = Host.call(activity, "NativeFcm", "onTokenRefresh", "{}");
        Host.await(web, 1);
        assertEquals("Failed to get FCM token", web.rejected);

        // A fetch succeeds in this process only after PlayServices.install, and the two failures
        // above rely on it not being installed yet.
        PlayServices.install(activity.getApplication());
        web = Host.call(activity, "NativeFcm", "getToken", "{}");
        Host.await(web, 1);
        String token = web.result.getString("token");
        assertTrue(token, token.endsWith(":123456789012")); // the app id's and the sender's token
    }

    @Test
    public void onTokenRefreshSendsTheCurrentTokenThenEachNewOne() throws Exception {
        PlayServices.install(RuntimeEnvironment.getApplication());
        MainActivity activity = Host.launch();
        // A callback-type method keeps the call open so it can be answered more than once, which
        // the rest of this test relies on.
        assertEquals("the web side takes each answer", PluginMethod.RETURN_CALLBACK, returnType(activity, "onTokenRefresh"));
        Host.Web web = Host.call(activity, "NativeFcm", "onTokenRefresh", "{}");
        Host.await(web, 1);
        assertTrue(web.result.getString("token").endsWith(":123456789012"));

        // A new token reaching the service goes to the still-open call as a second answer, with no
        // idling in between.
        Robolectric.setupService(QuranFcmService.class).onNewToken("rotated-token");
        assertEquals(2, web.answers);
        assertEquals("rotated-token", web.result.getString("token"));
    }

    @Test
    public void onNotificationTappedGetsTheUrlThatOpensOrBringsBackTheApp() throws Exception {
        // The url extra on the launching intent is answered as soon as the web side asks, before
        // any later intent arrives.
        ActivityController<MainActivity> app = Host.start(new Intent().putExtra("notification_url", "/news/1"));
        assertEquals("the web side takes each answer", PluginMethod.RETURN_CALLBACK, returnType(app.get(), "onNotificationTapped"));
        Host.Web web = Host.call(app.get(), "NativeFcm", "onNotificationTapped", "{}");
        assertEquals("/news/1", web.result.getString("url"));

        // newIntent delivers an intent to the running activity, as when a tap brings the app back.
        // An intent without notification_url must leave the answer count at 1.
        app.newIntent(new Intent());
        assertEquals("no url, nothing sent", 1, web.answers);
        app.newIntent(new Intent().putExtra("notification_url", "/news/2"));
        assertEquals(2, web.answers);
        assertEquals("/news/2", web.result.getString("url"));
    }

    /** The kind of answer that the bridge tells the web side to expect from a method. */
    private static String returnType(MainActivity activity, String method) {
        for (PluginMethodHandle m : activity.getBridge().getPlugin("NativeFcm").getMethods()) {
            if (m.getName().equals(method)) return m.getReturnType();
        }
        return null;
    }

    private static Notification receive(String... keysAndValues) {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing first makes index 0 below the notification that this message posted.
        nm.cancelAll();
        Bundle message = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) message.putString(keysAndValues[i], keysAndValues[i + 1]);
        Robolectric.setupService(QuranFcmService.class).onMessageReceived(new RemoteMessage(message));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("quran_center_notifications", n.getChannelId());
        // The tap intent must target MainActivity so that tapping opens the app.
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        return n;
    }

    @Test
    public void messagesPostANotificationWhoseTapOpensTheApp() {
        // Title and body come from the gcm.n. keys. The url data key travels on the tap intent as
        // notification_url, the extra that onNotificationTapped reads.
        Notification n = receive("gcm.n.e", "1", "gcm.n.title", "درس اليوم", "gcm.n.body", "بعد العصر", "url", "/lessons");
        assertEquals("درس اليوم", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("بعد العصر", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("/lessons", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("notification_url"));

        // With only plain data keys, title and body are taken from them, and with no url there is
        // no notification_url extra.
        n = receive("title", "تذكير", "body", "الحلقة الليلة");
        assertEquals("تذكير", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("الحلقة الليلة", n.extras.getString(Notification.EXTRA_TEXT));
        assertFalse(shadowOf(n.contentIntent).getSavedIntent().hasExtra("notification_url"));

        // With no title under any key, the notification falls back to a fixed title.
        n = receive("body", "بلا عنوان");
        assertEquals("منارة العلم", n.extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void requestPermissionAsksForNotificationsAndAnswersAsTheUserDid() throws Exception {
        MainActivity activity = Host.launch();
        Host.Web web = Host.call(activity, "NativeFcm", "requestPermission", "{}");
        assertNull("asks first", web.result);
        // answerPermission takes the requested names from the dialog intent and returns them
        // denied, so the call resolves with granted false instead of being rejected.
        Host.answerPermission(activity, false);
        assertFalse(web.result.getBool("granted"));

        web = Host.call(activity, "NativeFcm", "requestPermission", "{}");
        Host.answerPermission(activity, true);
        assertTrue(web.result.getBool("granted"));
        // Once the permission is granted, a third call answers at once from the current state,
        // with no dialog left to answer.
        assertTrue("granted already: no question", Host.call(activity, "NativeFcm", "requestPermission", "{}").result.getBool("granted"));
    }
}
