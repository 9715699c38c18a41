// Stand-in for the AdFit SDK's UserAgentUtil: the system's HTTP user agent.
package com.kakao.adfit.common.util;

import android.content.Context;

public class UserAgentUtil {
    public static String getUserAgent(Context context) {
        return System.getProperty("http.agent");
    }
}
