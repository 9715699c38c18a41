// Stand-in for the AdFit SDK's SdkLogger: writes to the Android log.
package com.kakao.adfit.common.logging;

import android.util.Log;

public class SdkLogger {
    private static final SdkLogger instance = new SdkLogger();

    public static SdkLogger getInstance() {
        return instance;
    }

    public void log(String message) {
        Log.d("AdFit", message);
    }

    public void logException(Exception e) {
        Log.e("AdFit", e.toString(), e);
    }
}
