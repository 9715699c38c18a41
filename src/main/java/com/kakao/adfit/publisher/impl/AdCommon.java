/*
 * Holds process-wide SDK settings in static fields: the version string, the ad server URL, the
 * test, debug and ad-cache flags, and the content and app ids that AdParameterBuilder reads when
 * building a request. It also offers a string map shared through set and get, and the logging
 * helpers the SDK uses. The debug overloads send text to Android's Log when the debug flag is on
 * and to SdkLogger otherwise. warn, info and error always write to Android's Log.
 */
package com.kakao.adfit.publisher.impl;

import android.util.Log;

import com.kakao.adfit.common.logging.SdkLogger;

import java.util.HashMap;
import java.util.Map;

public final class AdCommon {

    // Constant
    public static final String SDK_VERSION = "2.4.0";
    public static final String SERVICE_KEY = "YOUR_SERVICE_KEY";
    /**
     * Shared key-value store behind set and get. An entry stays until it is overwritten under the
     * same key.
     */
    private static final Map<String, String> map = new HashMap<String, String>();
    /**
     * Mutable, so code in this package can point requests at another server through setAdUrl.
     */
    private static String AD_URL = "https://ads.example/imp";

    private static boolean isTest = false;
    private static boolean isDebug = false;
    private static boolean useAdCache = true;
    private static String adContentId = null;
    private static String adAppId = null;

    public static boolean isUseAdCache() {
        return useAdCache;
    }
    public static void setUseAdCache(boolean useAdCache) {
        AdCommon.useAdCache = useAdCache;
    }
    public static String getContentId() {
        return adContentId;
    }
    public static void setContentId(String id) {
        adContentId = id;
    }
    public static String getAppId() {
        return adAppId;
    }
    public static void setAppId(String id) {
        adAppId = id;
    }


    protected static void set(String key, String value) {
        map.put(key, value);
    }
    protected static String get(String key) {
        return map.get(key);
    }

    /**
     * The version string serves as the Android log tag. An empty tag drops the bracket prefix, so
     * tag "Loader" with message "x" logs "[Loader] x" and an empty tag logs just "x".
     */
    public static void debug(String tag, String message) {
        if (isDebug()) {
            Log.d(SDK_VERSION, (tag.length() > 0? "["+tag+"] " : "") + message);
        } else {
            SdkLogger.getInstance().log((tag.length() > 0? "["+tag+"] " : "") + message);
        }
    }
    public static void debug(String tag, String message, Throwable t) {
        if (isDebug()) {
            Log.e(SDK_VERSION, (tag.length() > 0? "["+tag+"] " : "") + message, t);
        } else {
            // In this branch the throwable's toString is appended to the message with no
            // separator, and no stack trace is passed on.
            SdkLogger.getInstance().log((tag.length() > 0? "["+tag+"] " : "") + message + t.toString());
        }
    }

    public static void warn(String message) {
        Log.w(SDK_VERSION, "[WARNING] " + message);
    }

    public static void info(String message) {
        Log.i(SDK_VERSION, "[INFO] " + message);
    }

    public static void error(String message) {
        Log.e(SDK_VERSION, "[ERROR] " + message);
    }

    public static void error(String message, Throwable t) {
        Log.e(SDK_VERSION, "[ERROR] " + message, t);
    }

    public static String getAdUrl() {
        return AD_URL;
    }

    protected static void setAdUrl(String adUrl) {
        AD_URL = adUrl;
    }

    public static boolean isTestMode() {
        return isTest;
    }

    protected static void setTestMode(boolean isTest) {
        AdCommon.isTest = isTest;
    }

    public static boolean isDebug() {
        return isDebug;
    }

    protected static void setDebug(boolean isDebug) {
        AdCommon.isDebug = isDebug;
    }
}
