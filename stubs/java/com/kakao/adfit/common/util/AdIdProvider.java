// Stand-in for the AdFit SDK's AdIdProvider: there are no Google Play services here, so the
// device's ANDROID_ID stands for the advertising id, with tracking not limited.
package com.kakao.adfit.common.util;

import android.content.Context;
import android.provider.Settings;

public class AdIdProvider {
    public static AdIdInfo getAdIdInfo(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return new AdIdInfo(id, false);
    }
}
