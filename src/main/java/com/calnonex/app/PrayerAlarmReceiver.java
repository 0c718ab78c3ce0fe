package com.calnonex.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * يستقبل منبّه ما بعد الصلاة ونبضة الدقيقة، فيعيد رسم الودجت وجدولة المنبّه التالي.
 */
public class PrayerAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        PrayerUpdater.refresh(ctx);
    }
}
