/*
 * Runs one ad request through a new AdLoader and returns the first ad. Each unsuccessful outcome
 * becomes an AdException: a non-200 reply, an empty result or a null first ad, or a loader that
 * did not reach FINISH.
 */
package com.kakao.adfit.publisher.impl;

import android.content.Context;

import com.kakao.adfit.common.util.ParamEncoder;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

public final class AdProtocolHandler {
    private final static String TAG = AdProtocolHandler.class.getSimpleName();

    public static AdItem requestAd(Context ctx, String adServerUrl, Map<String, Object> params)
            throws AdException {

        AdLoader loader = new AdLoader(ctx);
        List<AdItem> adList;

        // The logged URL shows the encoded params as a query string even when they are sent as a
        // POST body.
        AdCommon.debug(TAG, "URL : " + adServerUrl + "?" + ParamEncoder.encode(params));
        adList = loader.request(adServerUrl, params);
        if (loader.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new AdException(AdError.AD_DOWNLOAD_ERROR_HTTPFAILED);
        }
        // Also reached when the server's status code was neither 200 nor 301, or when a 200 reply
        // listed no ads, because request returns null in both cases.
        if (adList == null || adList.size() < 1) {
            throw new AdException(AdError.AD_DOWNLOAD_ERROR_NOAD);
        }

        AdItem ad = adList.get(0);
        if (ad == null) {
            throw new AdException(AdError.AD_DOWNLOAD_ERROR_NOAD);
        }

        if (loader.getState() != AdLoader.LoadState.PROCESS_DOWNLOAD_AD_FINISH) {
            throw new AdException(AdError.AD_DOWNLOAD_ERROR_INVALIDAD, ad.toString());
        }

        return ad;
    }
}
