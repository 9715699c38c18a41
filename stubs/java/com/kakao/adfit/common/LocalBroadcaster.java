// Stand-in for the AdFit SDK's LocalBroadcaster: sends broadcasts to this app only.
package com.kakao.adfit.common;

import android.content.Context;
import android.content.Intent;

public class LocalBroadcaster {
    private static LocalBroadcaster instance;
    private final Context context;

    private LocalBroadcaster(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized LocalBroadcaster getInstance(Context context) {
        if (instance == null)
            instance = new LocalBroadcaster(context);
        return instance;
    }

    public void sendBroadcast(Intent intent) {
        // Setting the package limits delivery to receivers in this app.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
