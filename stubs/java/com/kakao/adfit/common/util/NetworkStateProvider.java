// Stand-in for the AdFit SDK's NetworkStateProvider: the network state read now, through the
// context DeviceUtils hands it.
package com.kakao.adfit.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStateProvider {
    private static Context context;

    static void setContext(Context appContext) {
        context = appContext;
    }

    public static NetworkState getState() {
        NetworkInfo info = context == null ? null
                : ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return new NetworkState(info != null && info.isRoaming());
    }
}
