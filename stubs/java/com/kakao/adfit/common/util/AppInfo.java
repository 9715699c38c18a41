// Stand-in for the AdFit SDK's AppInfo: the app's label and version name.
package com.kakao.adfit.common.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppInfo {
    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getAppVersion(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }
}
