/*
 * Lazily created singleton that owns one mutable map of ad request parameters. The constructor
 * fills app and device defaults once, and makeAdParams adds the per-request values and returns
 * that same map object. Because the map is reused, a value written by an earlier call stays until
 * a later call overwrites it. The first context passed to getInstance is the one kept for later
 * lookups.
 */
package com.kakao.adfit.publisher.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import com.kakao.adfit.common.logging.SdkLogger;
import com.kakao.adfit.common.util.AdIdInfo;
import com.kakao.adfit.common.util.AdIdProvider;
import com.kakao.adfit.common.util.AppInfo;
import com.kakao.adfit.common.util.DeviceUtils;
import com.kakao.adfit.common.util.HashUtils;
import com.kakao.adfit.common.util.NetworkState;
import com.kakao.adfit.common.util.NetworkStateProvider;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class AdParameterBuilder {

    private static AdParameterBuilder instance;
    private final Map<String, Object> adParams = new HashMap<String, Object>();

    private static final String OUTPUT_FORMAT = "json";

    private Context context = null;

    /**
     * If filling the defaults throws, the exception is logged, context is left null, and the map
     * keeps whatever was put before the failure.
     */
    private AdParameterBuilder(Context context) {
        try {
            fillDefaultParams(context);
            this.context = context;
        } catch (Exception e) {
            SdkLogger.getInstance().logException(e);
        }
    }

    /**
     * A null context is rejected only while no instance exists. Once one exists, the argument is
     * ignored.
     */
    public static AdParameterBuilder getInstance(Context context) {
        if (instance == null) {
            if (context == null) {
                throw new NullPointerException("Context must not be null.");
            }
            instance = new AdParameterBuilder(context);
        }
        return instance;
    }

    /**
     * Returns the live map, not a copy, so changes made by callers affect later requests.
     */
    public Map<String, Object> getAdParams() {
        return adParams;
    }



    private void fillDefaultParams(Context context) throws Exception {

        // Most defaults are URL-encoded as UTF-8. "ct", "oe", "ie", "network" and "netoperator"
        // are stored as given. Each put is guarded so that a key already present keeps its value.
        if (!adParams.containsKey("appid")) adParams.put("appid", URLEncoder.encode(context.getPackageName(), "UTF8"));
        if (!adParams.containsKey("appname")) adParams.put("appname", URLEncoder.encode(AppInfo.getAppName(context), "UTF8"));
        if (!adParams.containsKey("appversion")) adParams.put("appversion", URLEncoder.encode(AppInfo.getAppVersion(context), "UTF8"));

        if (!adParams.containsKey("ct")) adParams.put("ct", "AA");
        if (!adParams.containsKey("dev")) adParams.put("dev", URLEncoder.encode(android.os.Build.MODEL, "UTF8"));
        if (!adParams.containsKey("os")) adParams.put("os", URLEncoder.encode("Android", "UTF8"));
        if (!adParams.containsKey("osver")) adParams.put("osver", URLEncoder.encode(Build.VERSION.RELEASE, "UTF8"));
        if (!adParams.containsKey("sdkver")) adParams.put("sdkver", URLEncoder.encode(AdCommon.SDK_VERSION, "UTF8"));
        if (!adParams.containsKey("output")) adParams.put("output", URLEncoder.encode(OUTPUT_FORMAT, "UTF8"));
        if (!adParams.containsKey("oe")) adParams.put("oe", "utf8");
        if (!adParams.containsKey("ie")) adParams.put("ie", "utf8");
        if (!adParams.containsKey("network")) adParams.put("network", DeviceUtils.getNetworkType(context));
        if (!adParams.containsKey("netoperator")) adParams.put("netoperator", DeviceUtils.getNetworkOperator(context));

        // Removes the per-request keys that makeAdParams writes.
        if (adParams.containsKey("contentid")) adParams.remove("contentid");
        if (adParams.containsKey("client")) adParams.remove("client");

    }

    /**
     * A null unit id fails with UNKNOWN_CLIENTID, while an empty string is accepted.
     */
    public Map<String,Object> makeAdParams(String adUnitId) throws IOException, AdException {

        if (adUnitId == null) {
            throw new AdException(AdError.AD_DOWNLOAD_ERROR_UNKNOWN_CLIENTID);
        }

        // clientId (required)
        adParams.put("test", (AdCommon.isTestMode() || DeviceUtils.isEmulator())? "Y":"N");
        // "test" is "Y" in test mode or on an emulator, and "N" otherwise.
        adParams.put("client", adUnitId);

        String appId = AdCommon.getAppId();
        // An app id set in AdCommon replaces the package-name default. Because the map persists, a
        // later empty app id leaves the previous value in place, and the same holds for contentid.
        if (appId != null && appId.length() > 0) adParams.put("appid", URLEncoder.encode(appId, "UTF8"));
        String contentId = AdCommon.getContentId();
        if (contentId != null && contentId.length() > 0) adParams.put("contentid", contentId);

        // On an emulator, "devid" becomes "emulator" and no "dnt" entry is written.
        if (DeviceUtils.isEmulator()) {
            adParams.put("devid", "emulator");
        } else {
            // deviceid (required), do-not-track (required)
            AdIdInfo adid = AdIdProvider.getAdIdInfo(context);
            adParams.put("devid", adid.getId());
            // Stored as a Character, 'Y' or 'N', not as a String.
            adParams.put("dnt", (adid.isLimitAdTrackingEnabled() ? 'Y' : 'N'));
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String sdkid = settings.getString("adfit-sdkid", null);
        // A random UUID hashed with SHA-1 serves as the SDK id. It is generated once and saved
        // under "adfit-sdkid", so later calls and app restarts reuse it, and commit writes it
        // synchronously.
        if (sdkid == null) {
            sdkid = HashUtils.hash(UUID.randomUUID().toString(), "SHA-1");
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("adfit-sdkid", sdkid);
            editor.commit();
        }
        adParams.put("sdkid", sdkid);

        // network state
        NetworkState netState = NetworkStateProvider.getState();
        // "r" is "R" while roaming and "N" otherwise, read from the shared network state.
        adParams.put("r", netState.isRoaming() ? "R" : "N");

        return adParams;
    }
}
