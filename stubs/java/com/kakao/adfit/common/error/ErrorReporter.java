// Stand-in for the AdFit SDK's ErrorReporter: reports go to the Android log, not to a server.
package com.kakao.adfit.common.error;

import android.util.Log;

public class ErrorReporter {
    private static final ErrorReporter instance = new ErrorReporter();

    public static ErrorReporter getInstance() {
        return instance;
    }

    public void report(Throwable t) {
        Log.e("AdFit", "reported error", t);
    }
}
