/*
 * Keeps one ad in static fields along with the time it was stored, so a later load can reuse it
 * until a time-to-live runs out. setCache stamps the current clock, and getCachedAd measures the
 * ad's age against a TTL in seconds. hasCache checks only whether an ad is present, not how old it
 * is.
 */
package com.kakao.adfit.publisher.impl;

public final class AdCache {
    private final static String TAG = AdCache.class.getSimpleName();
    private static long cacheTime = 0;
    private static AdItem cachedAd;

    protected static void setCache(AdItem ad) {
        cacheTime = System.currentTimeMillis();
        cachedAd = ad;
    }

    protected static long getCacheTime() {
        return cacheTime;
    }

    public static boolean hasCache() {
        return (cachedAd != null);
    }

    public static AdItem getCachedAd(int ttl) {
        boolean isValid;

        long now = System.currentTimeMillis();
        // Integer division drops the remainder. An ad stored 2,999 ms ago counts as 2 seconds old,
        // so it is still valid with a ttl of 3. A cacheTime of 0 means nothing was ever stored.
        long interval = (now-cacheTime)/1000;

        if (cacheTime == 0) {
            isValid = false;
        } else if (interval >= ttl) {
            isValid = false;
        } else {
            isValid = true;
            AdCommon.debug(TAG,"GET CACHED DATA!!");
        }

        return ((isValid) ? cachedAd : null);
    }
}
