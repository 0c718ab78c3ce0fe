/*
 * STAND-IN for Google Play services, the device's host program, which Robolectric lacks. It is not
 * Google's code: it installs package com.google.android.gms on the Robolectric device and answers
 * the one request the Firebase Cloud Messaging SDK sends it, the token request
 * (com.google.android.c2dm.intent.REGISTER over a Messenger), with a token computed from the
 * request's app id and sender. No server is reached.
 */
package playservices;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public final class PlayServices extends Handler {

    static final String PACKAGE = "com.google.android.gms";

    private PlayServices() {
        super(Looper.getMainLooper());
    }

    /** Installs the stand-in on the Robolectric device and binds it for the SDK's requests. */
    public static void install(Application app) {
        PackageInfo gms = new PackageInfo();
        gms.packageName = PACKAGE;
        gms.versionCode = 230_000_000; // a version that takes requests over a Messenger
        gms.requestedPermissions = new String[] {"com.google.android.c2dm.permission.SEND"};
        gms.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        gms.applicationInfo = new ApplicationInfo();
        gms.applicationInfo.packageName = PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(gms);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            new Intent("com.google.android.c2dm.intent.REGISTER").setPackage(PACKAGE),
            new ComponentName(PACKAGE, PACKAGE + ".Register"),
            new Messenger(new PlayServices()).getBinder());
    }

    /** A request: what=1, arg1 its id, data {pkg, oneWay, data {sender, appid, ...}}; the answer keeps arg1. */
    @Override
    public void handleMessage(Message request) {
        Bundle asked = request.getData().getBundle("data");
        Bundle token = new Bundle();
        token.putString("registration_id", asked.getString("appid") + ":" + asked.getString("sender"));
        Message answer = Message.obtain(null, request.what, request.arg1, 0);
        answer.getData().putBundle("data", token);
        try {
            request.replyTo.send(answer);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
