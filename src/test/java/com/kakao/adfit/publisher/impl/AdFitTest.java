/*
 * Tests the ad request, parameter building, ad cache, interstitial activity and AdWebView under
 * Robolectric. Requests go to LocalServer, a local HTTP server whose status and answer each test
 * sets and whose received requests it takes from a queue. Background work is waited on with
 * idleUntil, a latch or polling with a timeout, since results arrive off the main thread.
 */
package com.kakao.adfit.publisher.impl;

import static com.welvetor.compose.AppTestSupport.idleUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class AdFitTest {
    /**
     * A status 200 body with one ad whose html, turl and vimpUrl come back as getHtml, getTraceUrl
     * and getImpressionUrl.
     */
    private static final String ONE_AD = "{\"status\":{\"code\":200},\"impResponse\":{\"totalAds\":1,\"ads\":"
            + "[{\"html\":\"<b>ad</b>\",\"turl\":\"http://t/click?a=1\",\"vimpUrl\":\"http://t/imp\"}]}}";

    /**
     * Turns an AdException into its AdError, or null on success, so the assertions compare enum
     * values.
     */
    private static AdError errorOf(Context context, String url, Map<String, Object> params) {
        try {
            AdProtocolHandler.requestAd(context, url, params);
            return null;
        } catch (AdException e) {
            return e.getSdkError();
        }
    }

    @Test
    public void requestAdReadsTheFirstAdWithGetOrFormPost() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (LocalServer server = new LocalServer()) {
            server.answer = ONE_AD;
            // Null params give a GET; a map gives a form POST whose body keeps the map's order and
            // whose SDK version field is checked.
            AdItem ad = AdProtocolHandler.requestAd(context, server.url("/imp"), null);
            assertEquals("<b>ad</b>", ad.getHtml());
            assertEquals("http://t/click?a=1", ad.getTraceUrl());
            assertEquals("http://t/imp", ad.getImpressionUrl());
            assertEquals("GET", server.requests.take().method);

            // A LinkedHashMap keeps insertion order, so the body is exactly "client=unit&test=N".
            Map<String, Object> params = new java.util.LinkedHashMap<String, Object>();
            params.put("client", "unit");
            params.put("test", "N");
            AdProtocolHandler.requestAd(context, server.url("/imp"), params);
            LocalServer.Request post = server.requests.take();
            assertEquals("POST", post.method);
            assertEquals(AdCommon.SDK_VERSION, post.sdkVersion);
            assertEquals("client=unit&test=N", post.body);
        }
    }

    @Test
    public void requestAdFailuresGiveTheirErrors() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String url;
        try (LocalServer server = new LocalServer()) {
            url = server.url("/imp");
            // HTTP 500 is HTTPFAILED. With HTTP 200, a body status of 301, an empty ads list and
            // totalAds 0 all give NOAD.
            server.status = 500;
            assertEquals(AdError.AD_DOWNLOAD_ERROR_HTTPFAILED, errorOf(context, url, null));
            server.status = 200;
            server.answer = "{\"status\":{\"code\":301}}";
            assertEquals(AdError.AD_DOWNLOAD_ERROR_NOAD, errorOf(context, url, null));
            server.answer = "{\"status\":{\"code\":200},\"impResponse\":{\"totalAds\":1,\"ads\":[]}}";
            assertEquals(AdError.AD_DOWNLOAD_ERROR_NOAD, errorOf(context, url, null));
            server.answer = "{\"status\":{\"code\":200},\"impResponse\":{\"totalAds\":0,\"slot\":{\"size\":\"320x480\"}}}";
            assertEquals(AdError.AD_DOWNLOAD_ERROR_NOAD, errorOf(context, url, null));
        }
        // Once the server is closed, a failed connection reports HTTPFAILED just like a bad
        // status.
        assertEquals(AdError.AD_DOWNLOAD_ERROR_HTTPFAILED, errorOf(context, url, null));
    }

    @Test
    public void makeAdParamsFillsDefaultsAndKeepsOneSdkId() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AdParameterBuilder builder = AdParameterBuilder.getInstance(context);
        Map<String, Object> params = builder.makeAdParams("unit-1");
        assertEquals("com.welvetor.compose", params.get("appid"));
        assertEquals("AA", params.get("ct"));
        assertEquals(AdCommon.SDK_VERSION, params.get("sdkver"));
        assertEquals("unit-1", params.get("client"));
        assertEquals("N", params.get("test"));
        assertTrue(params.containsKey("devid"));
        // dnt comes back as the char 'N', while r and test are strings, so the value types matter
        // here.
        assertEquals('N', params.get("dnt"));
        assertEquals("N", params.get("r"));
        String sdkid = (String) params.get("sdkid");
        // sdkid is 40 lowercase hex characters, also saved in the default preferences under
        // "adfit-sdkid".
        assertTrue(sdkid.matches("[0-9a-f]{40}"));
        assertEquals(sdkid, PreferenceManager.getDefaultSharedPreferences(context).getString("adfit-sdkid", null));

        // Makes the active network a roaming mobile connection. The next call then gives r "R" and
        // reuses the saved sdkid.
        NetworkInfo roaming = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        roaming.setRoaming(true);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(roaming);
        params = builder.makeAdParams("unit-2");
        assertEquals(sdkid, params.get("sdkid"));
        assertEquals("R", params.get("r"));
        // A null client id throws UNKNOWN_CLIENTID rather than building parameters.
        try {
            builder.makeAdParams(null);
            fail();
        } catch (AdException e) {
            assertEquals(AdError.AD_DOWNLOAD_ERROR_UNKNOWN_CLIENTID, e.getSdkError());
        }
    }

    @Test
    public void cachedAdComesBackWithinItsTtlOnly() {
        AdItem ad = new AdItem();
        ad.setHtml("<i>cached</i>");
        AdCache.setCache(ad);
        // The same instance comes back within the given TTL, but a TTL of 0 returns nothing, even
        // right after caching.
        assertSame(ad, AdCache.getCachedAd(30));
        assertNull(AdCache.getCachedAd(0));
    }

    @Test
    public void interstitialShowsTheAdClosesAndSendsTheClickTrace() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> broadcasts = new ArrayList<String>();
        // Records show and dismiss broadcasts in order, so the final check also proves each one
        // was sent only once.
        IntentFilter filter = new IntentFilter(AdInterstitialActivity.ACTION_INTERSTITIAL_SHOW);
        filter.addAction(AdInterstitialActivity.ACTION_INTERSTITIAL_DISMISS);
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);

        try (LocalServer server = new LocalServer()) {
            Intent intent = new Intent(app, AdInterstitialActivity.class)
                    .putExtra("com.kakao.adfit.publisher.content", "<b>ad</b>")
                    .putExtra("com.kakao.adfit.publisher.contentTraceUrl", server.url("/trace?a=1&oxy=3x4&b=2"));
            ActivityController<AdInterstitialActivity> controller = Robolectric.buildActivity(AdInterstitialActivity.class, intent).setup();
            AdInterstitialActivity activity = controller.get();
            // Idling the main looper delivers the show broadcast posted during setup.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(AdInterstitialActivity.ACTION_INTERSTITIAL_SHOW, broadcasts.get(0));

            ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            AdWebView adView = (AdWebView) root.getChildAt(0);
            ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(adView).getLastLoadDataWithBaseURL();
            assertEquals("<b>ad</b>", loaded.data);
            // The ad is loaded with an https base URL.
            assertTrue(loaded.baseUrl.startsWith("https://"));
            // The activity passes resume and pause through to the web view.
            assertTrue(shadowOf(adView).wasOnResumeCalled());
            controller.pause();
            assertTrue(shadowOf(adView).wasOnPauseCalled());
            controller.resume();

            adView.setClickable(true); // as the platform WebView is; Robolectric's is not
            long now = SystemClock.uptimeMillis();
            // A tap at (10,20) turns a=1&oxy=3x4&b=2 into a=1&oxy=10x20, so the oxy value and
            // everything after it are replaced by the tap position. poll waits up to 10 seconds
            // for that request.
            adView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 20, 0));
            adView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 20, 0));
            assertEquals("/trace?a=1&oxy=10x20", server.requests.poll(10, TimeUnit.SECONDS).uri);

            // The close button's view id is the platform drawable id ic_menu_close_clear_cancel.
            activity.findViewById(android.R.drawable.ic_menu_close_clear_cancel).performClick();
            assertTrue(activity.isFinishing());
            // Closing twice and then destroying must still yield exactly one dismiss broadcast.
            adView.getOnCloseListener().onClose(); // the page asks to close too
            controller.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList(AdInterstitialActivity.ACTION_INTERSTITIAL_SHOW,
                    AdInterstitialActivity.ACTION_INTERSTITIAL_DISMISS), broadcasts);
        }
    }

    @Test
    public void adWebViewOpensLinksInAppAndInjectsScriptOnceReady() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final CountDownLatch release = new CountDownLatch(1);
        final AtomicBoolean checked = new AtomicBoolean();
        // Async tasks run on a thread held by the latch, so the test can show the constructor
        // returns before the network check runs.
        ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(() -> {
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            checked.set(true);
            task.run();
        }).start());
        AdWebView view = new AdWebView(activity);
        assertFalse(checked.get()); // made without waiting for the network check
        release.countDown();
        final boolean[] ready = new boolean[1];
        view.setOnReadyListener(() -> ready[0] = true);

        // Before the page finishes, injected script is not loaded. After onPageFinished, the ready
        // listener fires and the script loads as a javascript: URL.
        view.injectJavaScript("go()");
        assertNull(shadowOf(view).getLastLoadedUrl());
        WebViewClient client = shadowOf(view).getWebViewClient();
        client.onPageFinished(view, "https://ad/");
        assertTrue(ready[0]);
        view.injectJavaScript("go()");
        assertEquals("javascript:go()", shadowOf(view).getLastLoadedUrl());

        final Intent[] opened = new Intent[1];
        // Retries until the browser URL no longer ends in "null", because the appended b value is
        // set only after the background check.
        idleUntil(() -> { // the state comes once the check is done
            assertTrue(client.shouldOverrideUrlLoading(view, "http://land/page?id=1"));
            opened[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            return !opened[0].getStringExtra("inAppBrowserUrl").endsWith("null");
        });
        Intent browser = opened[0];
        assertEquals("com.kakao.adfit.common.inappbrowser.activity.IABActivity", browser.getComponent().getClassName());
        // Links open IABActivity with the link plus "&b=" and F or B in the inAppBrowserUrl extra.
        assertTrue(browser.getStringExtra("inAppBrowserUrl").matches("http://land/page\\?id=1&b=[FB]"));

        // false maps to LOAD_NO_CACHE and true to LOAD_DEFAULT.
        view.setCache(false);
        assertEquals(WebSettings.LOAD_NO_CACHE, view.getSettings().getCacheMode());
        view.setCache(true);
        assertEquals(WebSettings.LOAD_DEFAULT, view.getSettings().getCacheMode());
    }

    @Test
    public void pageStartsKeepOneWatchdogAndOneProgressDialog() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Built with true, each page start shows a progress dialog and starts a timeout watchdog.
        AdWebView view = new AdWebView(activity, true);
        final List<String> errors = new ArrayList<String>();
        view.setOnErrorListener((where, error) -> errors.add(error));
        WebViewClient client = shadowOf(view).getWebViewClient();

        client.onPageStarted(view, "https://ad/", null);
        Dialog first = ShadowDialog.getLatestDialog();
        // The second start dismisses the first dialog and replaces its watchdog, so no error
        // appears after 500 ms.
        client.onPageStarted(view, "https://ad/next", null); // a redirect while the first load is pending
        assertFalse(first.isShowing());
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(errors.isEmpty());

        client.onPageFinished(view, "https://ad/next");
        // After a finish, a start with no finish lets the watchdog fire, and it is reported
        // exactly once as "Timeout".
        client.onPageStarted(view, "https://ad/later", null); // a later load that never finishes
        idleUntil(() -> !errors.isEmpty());
        assertEquals(Arrays.asList("Timeout"), errors);
    }
}
