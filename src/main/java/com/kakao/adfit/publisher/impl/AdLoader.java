/*
 * Fetches ads over HTTP and turns the JSON reply into a list of AdItem. request is the entry
 * point: it marks the state as downloading and calls requestAds. requestAds sends a POST when
 * params are given and a GET otherwise, insists on HTTP 200 and a body, and hands that body to
 * parseAds. Every failure path resets the state to NONE, and only a non-empty result reaches
 * FINISH. Callers such as AdProtocolHandler read getState and getResponseCode after request, so
 * each loader's fields describe its most recent call.
 */
package com.kakao.adfit.publisher.impl;

import android.content.Context;
import android.util.Log;

import com.kakao.adfit.common.http.HttpRequester;
import com.kakao.adfit.common.http.HttpResult;
import com.kakao.adfit.common.util.ParamEncoder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdLoader {

    enum LoadState {
        PROCESS_DOWNLOAD_AD_NONE, PROCESS_DOWNLOAD_AD_BODY, PROCESS_DOWNLOAD_AD_FINISH
    }

    private final String tag = getClass().getSimpleName();

    private final Context context;
    /**
     * Stays 0 until a response arrives, so a request that never got a reply cannot read as 200.
     */
    private int responseCode = 0;
    private LoadState state = LoadState.PROCESS_DOWNLOAD_AD_NONE;

    protected AdLoader(Context context) {
        this.context = context;
    }

    protected LoadState getState() {
        return state;
    }

    protected void setState(LoadState state) {
        this.state = state;
    }

    /**
     * Logs the code each time it is read, including the reads inside requestAds.
     */
    protected int getResponseCode() {
        AdCommon.debug(tag, "Response Code : " + responseCode);
        return responseCode;
    }

    /**
     * Returns null instead of throwing when the request fails, and resets the state. requestAds
     * turns that null into an HTTPFAILED exception.
     */
    protected HttpResult requestGet(String adServerUrl) {
        HttpResult response = null;

        HttpRequester requester = new HttpRequester(this.context);
        try {
            response = requester.get(adServerUrl).execute();
            responseCode = response.getStatusCode();

        } catch (Exception e) {
            AdCommon.debug(tag, e.toString(), e);
            setState(LoadState.PROCESS_DOWNLOAD_AD_NONE);
            response = null;
        }

        return response;
    }

    protected HttpResult requestPost(String adServerUrl, Map<String, Object> params) {
        HttpResult response = null;

        HttpRequester requester = new HttpRequester(this.context);
        try {
            // Params are form-encoded through ParamEncoder and turned into bytes with the platform
            // default charset, which is UTF-8 on Android.
            byte[] body = ParamEncoder.encode(params).toString().getBytes();
            response = requester
                    .post(adServerUrl)
                    .header("X-SDK-Version", AdCommon.SDK_VERSION)
                    .header("Content-Type", "application/x-www-form-urlencoded")
                    .body(body, "application/x-www-form-urlencoded").execute();
            responseCode = response.getStatusCode();

        } catch (Exception e) {
            AdCommon.debug(tag, e.toString(), e);
            setState(LoadState.PROCESS_DOWNLOAD_AD_NONE);
            response = null;
        }

        return response;
    }

    public List<AdItem> requestAds(String adServerUrl, Map<String, Object> params) throws AdException {
        InputStream body = null;
        HttpResult response = null;

        try {

            // A null map selects GET, while an empty map still sends a POST with an empty body.
            if (params != null) {
                response = requestPost(adServerUrl, params);
            } else {
                response = requestGet(adServerUrl);
            }

            if (response == null) {
                setState(LoadState.PROCESS_DOWNLOAD_AD_NONE);
                AdException adex = new AdException(AdError.AD_DOWNLOAD_ERROR_HTTPFAILED,
                        "server doesn't response");
                AdCommon.debug(tag, "requestBody", adex);
                throw adex;
            }

            // Only 200 is accepted. A 204, for example, fails with "server doesn't response :
            // 204".
            if (getResponseCode() != HttpURLConnection.HTTP_OK) {
                setState(LoadState.PROCESS_DOWNLOAD_AD_NONE);
                AdException adex = new AdException(AdError.AD_DOWNLOAD_ERROR_HTTPFAILED,
                        "server doesn't response : " + getResponseCode());
                AdCommon.debug(tag, "requestBody", adex);
                throw adex;
            }

            body = response.getBody();
            if (body == null) {
                setState(LoadState.PROCESS_DOWNLOAD_AD_NONE);
                AdException adex = new AdException(AdError.AD_DOWNLOAD_ERROR_NOAD);
                AdCommon.debug(tag, "requestBody", adex);
                throw adex;
            }

            return parseAds(body);

        } catch (Exception e) {
            // AdExceptions thrown above pass through unchanged after being logged once more. Any
            // other exception, such as a JSON parse error, becomes HTTPFAILED carrying that
            // exception's text.
            setState(LoadState.PROCESS_DOWNLOAD_AD_NONE);
            AdException adex = ((e instanceof AdException) ? (AdException) e : new AdException(AdError.AD_DOWNLOAD_ERROR_HTTPFAILED, e.toString()));
            AdCommon.debug(tag, "requestBody", adex);
            throw adex;

        }
    }

    public List<AdItem> request(String adServerUrl, Map<String, Object> params) throws AdException {
        List<AdItem> ads;

        try {
            setState(LoadState.PROCESS_DOWNLOAD_AD_BODY);

            ads = requestAds(adServerUrl, params);

            // An empty list, or a null first entry, returns null instead of throwing, and the
            // caller reports that as NOAD.
            if (getState() == LoadState.PROCESS_DOWNLOAD_AD_NONE || ads.size() < 1 || ads.get(0) == null) {
                setState(LoadState.PROCESS_DOWNLOAD_AD_NONE);
                return null;
            }

            setState(LoadState.PROCESS_DOWNLOAD_AD_FINISH);

            return ads;

        } catch (AdException adex) {
            AdCommon.debug(tag, adex.toString());
            throw adex;
        }
    }

    /**
     * Reads the whole stream as UTF-8, then branches on the JSON "status.code". 200 parses the
     * ads, 301 throws NOAD, and any other code returns an empty list.
     */
    public List<AdItem> parseAds(InputStream body) throws Exception {

        List<AdItem> ads = new ArrayList<AdItem>();

            /**
             * JSON Parser
             */
        BufferedReader reader = new BufferedReader(new InputStreamReader(body, "UTF-8"));
        // The lines are joined without separators. This does not affect the parse, because JSON
        // strings cannot hold raw line breaks.
        StringBuilder total = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            total.append(line);
        }
        reader.close();
        JSONObject json = new JSONObject(total.toString());
        JSONObject status = json.getJSONObject("status");
        // The raw reply is logged to Android's Log whether or not debug mode is on.
        Log.d("json", total.toString());

        if(status.getInt("code") == 200){
            JSONObject impResponse = json.getJSONObject("impResponse");
            JSONObject slot;
            int totalAds = impResponse.getInt("totalAds");
            // With zero ads, a slot sized "320x480" throws NOAD. Any other size falls through to
            // read the "ads" array.
            if(totalAds == 0) {
                slot = impResponse.getJSONObject("slot");
                String size = slot.getString("size");
                if(size.equals("320x480")) {
                    throw new AdException(AdError.AD_DOWNLOAD_ERROR_NOAD, AdError.AD_DOWNLOAD_ERROR_NOAD.toString());
                }
            }

            JSONArray adResponse = impResponse.optJSONArray("ads");
            // 한개당 1 광고
            for (int idx = 0; idx < adResponse.length(); idx++) {
                JSONObject jsonAd = adResponse.getJSONObject(idx);
                AdItem ad = new AdItem();
                // Each array entry becomes one AdItem, in order. optString yields an empty string
                // for a missing field, so the setters never receive null here.
                ad.setHtml(jsonAd.optString("html"));
                ad.setTraceUrl(jsonAd.optString("turl"));
                ad.setImpressionUrl(jsonAd.optString("vimpUrl"));
                ads.add(ad);
            }

        } else if(status.getInt("code") == 301){
            throw new AdException(AdError.AD_DOWNLOAD_ERROR_NOAD, AdError.AD_DOWNLOAD_ERROR_NOAD.toString());
        }

        return ads;
    }
}
