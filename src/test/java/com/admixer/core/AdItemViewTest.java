/*
 * Drives RTBAdView and RichAdView through the AdItemView interface under Robolectric. Each test
 * sets the ad info, starts loading and calls the WebViewClient callbacks by hand, then checks the
 * loaded HTML and the listener's events. run repeats finish and error events to show that only the
 * first outcome is reported. The stop helper checks that stopLoad removes both the listener and
 * the client.
 */
package com.admixer.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdItemViewTest {

    /** Keeps what the view reports. */
    static class Reports implements AdItemViewListener {
        /**
         * Events are kept in order so a test can compare the whole list as one string.
         */
        final List<String> events = new ArrayList<String>();

        public void onAdLoaded(AdItemView view) { events.add("loaded"); }
        public void onAdLoadFailed(AdItemView view, int errorCode, String description) { events.add("failed " + description); }
        public void onNeedOpenUrl(AdItemView view, String url) { events.add("open " + url); }
    }

    /** Loads the ad, finishes the page twice, fails once, taps a link; returns the loaded page. */
    private static String run(AdItemView view, JSONObject adInfo, Reports reports) {
        view.setAdInfo(new JSONObject(), adInfo);
        view.setAdItemViewListener(reports);
        view.startLoad();
        WebView web = (WebView) view.getView();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Two finishes and a later error must still leave a single "loaded" entry and no "failed"
        // entry.
        client.onPageFinished(web, "http://localhost/");
        client.onPageFinished(web, "http://localhost/");
        client.onReceivedError(web, -2, "down", "http://localhost/");
        // True means the view handles the link itself and reports it through onNeedOpenUrl.
        assertTrue(client.shouldOverrideUrlLoading(web, "http://land/"));
        // The data of the last loadDataWithBaseURL call, which must wrap the ad markup in a body
        // element.
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    private static void assertStopDetachesTheListener(AdItemView view, JSONObject adInfo) {
        Reports late = new Reports();
        view.setAdInfo(new JSONObject(), adInfo);
        view.setAdItemViewListener(late);
        view.startLoad();
        WebView web = (WebView) view.getView();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Stopping before the error means the listener must record nothing, and the client must be
        // gone.
        view.stopLoad();
        client.onReceivedError(web, -2, "down", "http://localhost/");
        assertTrue(late.events.isEmpty());
        assertNull(shadowOf(web).getWebViewClient());
    }

    @Test
    public void rtbViewLoadsHtmlCodeReportsOnceAndStopDetachesTheListener() throws Exception {
        Reports reports = new Reports();
        // The RTB view reads its markup from html_code nested under "html".
        JSONObject adInfo = new JSONObject("{\"html\":{\"html_code\":\"<a href='http://land/'>rtb</a>\"}}");
        RTBAdView view = new RTBAdView(RuntimeEnvironment.getApplication());
        String page = run(view, adInfo, reports);
        assertTrue(page.contains("<body><a href='http://land/'>rtb</a></body>"));
        assertEquals("[loaded, open http://land/]", reports.events.toString());
        assertStopDetachesTheListener(new RTBAdView(RuntimeEnvironment.getApplication()), adInfo);
    }

    @Test
    public void richViewLoadsFullScreenTextAndStopDetachesTheListener() throws Exception {
        Reports reports = new Reports();
        RichAdView view = new RichAdView(RuntimeEnvironment.getApplication());
        // The rich view reads top-level full_screen_text instead.
        String page = run(view, new JSONObject("{\"full_screen_text\":\"<p>rich</p>\"}"), reports);
        assertTrue(page.contains("<body><p>rich</p></body>"));
        assertEquals("[loaded, open http://land/]", reports.events.toString());

        assertStopDetachesTheListener(new RichAdView(RuntimeEnvironment.getApplication()),
                new JSONObject("{\"full_screen_text\":\"x\"}"));
    }
}
