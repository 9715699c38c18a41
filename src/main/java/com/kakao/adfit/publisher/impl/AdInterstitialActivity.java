/*
 * Full-screen activity that shows ad HTML, passed in through intent extras, inside an AdWebView
 * over a dimmed backdrop, with a close button in the top right. onCreate builds the layout, then
 * announces the show through LocalBroadcaster, and onDestroy announces the dismissal before
 * tearing the web view down. A tap on the ad sends a click trace request whose URL carries the tap
 * position converted to dp. The close button and a close request from the web view both end the
 * activity through finish.
 */
package com.kakao.adfit.publisher.impl;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.kakao.adfit.common.LocalBroadcaster;
import com.kakao.adfit.common.http.HttpRequester;
import com.kakao.adfit.common.util.DisplayUtils;
import com.kakao.adfit.common.util.ImageResource;

public class AdInterstitialActivity extends Activity implements ViewTreeObserver.OnGlobalLayoutListener {
    private final static String TAG = AdInterstitialActivity.class.getSimpleName();

    public final static String ACTION_INTERSTITIAL_SHOW = "com.kakao.adfit.publisher.action.interstitial.show";
    public final static String ACTION_INTERSTITIAL_DISMISS = "com.kakao.adfit.publisher.action.interstitial.dismiss";

    private final static float CLOSE_BUTTON_SIZE_DP = 50.0f;
    private final static float CLOSE_BUTTON_MARGIN_DP = 8.0f;

    private RelativeLayout rootLayout;
    private ImageView closeButton;
    private AdWebView adView;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setting for fullscreen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The title feature above and this fullscreen flag are set before setContentView, because
        // Android rejects window feature requests once content has been added.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        rootLayout = new RelativeLayout(this);
        // An alpha of 176 out of 255 dims the screen behind the ad to about 69% black.
        rootLayout.setBackgroundColor(Color.argb(176, 0, 0, 0));
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // getAdView reads the intent extras and starts loading the HTML before the view is
        // attached.
        rootLayout.addView(getAdView(), layoutParams);
        setContentView(rootLayout);
        // The button is added after the ad view, so the RelativeLayout draws it on top of the ad.
        addCloseButton();

        Intent intent = new Intent();
        intent.setAction(ACTION_INTERSTITIAL_SHOW);
        // Receivers of ACTION_INTERSTITIAL_SHOW learn that the interstitial is on screen;
        // ACTION_INTERSTITIAL_DISMISS follows in onDestroy.
        LocalBroadcaster.getInstance(this).sendBroadcast(intent);



        // FLAG_HARDWARE_ACCELERATED exists only from HONEYCOMB.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The flag exists only from HONEYCOMB, so the version check keeps older devices from
            // touching it.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
    }

    public AdWebView getAdView() {

        // If the content extra is absent, no HTML is loaded and the web view stays empty. A
        // missing trace URL only disables click traces.
        final String adHtml = getIntent().getStringExtra("com.kakao.adfit.publisher.content");
        final String traceUrl = getIntent().getStringExtra("com.kakao.adfit.publisher.contentTraceUrl");

        adView = new AdWebView(this, true);
        adView.setVisibility(View.VISIBLE);
        adView.setOnReadyListener(new AdWebView.OnReadyListener() {
            @Override
            public void onReady() {
                adView.setVisibility(View.VISIBLE);
            }
        });
        adView.setOnCloseListener(new AdWebView.OnCloseListener() {
            @Override
            public void onClose() {
                finish();
            }
        });
        // Builds the trace for each single tap on a clickable ad view.
        adView.setOnGestureSingleTapUpListener(new AdWebView.OnSingleTapUpListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                boolean result = true;
                if (adView != null && adView.isClickable()) {
                    // A tap with a negative coordinate sends no trace.
                    if (e.getX() < 0 || e.getY() < 0)
                        result = false;

                    if (result) {
                        // The tap position is converted from pixels to dp through DisplayUtils and
                        // appended as "&oxy=<x>x<y>".
                        String adTrace = "&oxy=" + DisplayUtils.pxToDp(e.getX(), adView.getContext())
                                + "x" + DisplayUtils.pxToDp(e.getY(), adView.getContext());
                        // A trace is sent only when the URL starts with "http" and already has a
                        // query string, so the "&" suffix lands among existing parameters.
                        if (traceUrl != null && traceUrl.startsWith("http") && (traceUrl.indexOf("?") > -1)) {
                            if (traceUrl.indexOf("oxy") > -1) {
                                // Everything from the first "&oxy" onward is replaced, so
                                // "…?a=1&oxy=5x5" becomes "…?a=1" followed by the new position. If
                                // "oxy" appears without a leading "&", split returns the whole URL
                                // and the suffix is simply appended.
                                String[] params = traceUrl.split("&oxy");
                                sendClickTrace(params[0] + adTrace);
                            } else {
                                sendClickTrace(traceUrl + adTrace);
                            }
                        }
                    }
                }
                // Returns true whatever happened above, so every tap counts as handled.
                return true;
            }

        });

        // Whether the web view caches follows AdCommon's global ad-cache flag.
        adView.setCache(AdCommon.isUseAdCache());
        if (adHtml != null) adView.loadAdHtml(adHtml);
        return adView;
    }

    /**
     * Adds the close button to the container. It is assumed to be called from a point
     * where the container layout has already been set.
     */
    protected void addCloseButton() {
        if (closeButton == null) {
            closeButton = new ImageButton(this);
            closeButton.setImageBitmap(ImageResource.CLOSE_BUTTON.getBitmap(this));
            closeButton.setBackgroundDrawable(null);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            closeButton.setId(android.R.drawable.ic_menu_close_clear_cancel);
            closeButton.setContentDescription("광고 닫기");
        }

        float density = getResources().getDisplayMetrics().density;
        // Converts dp to pixels with rounding. At density 1.5, the size is 50 × 1.5 + 0.5 = 75.5,
        // which becomes 75 px, and the margin is 8 × 1.5 + 0.5 = 12.5, which becomes 12 px.
        int buttonSize = (int) (CLOSE_BUTTON_SIZE_DP * density + 0.5f);
        int margin = (int) (CLOSE_BUTTON_MARGIN_DP * density + 0.5f);

        RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(buttonSize, buttonSize);
        buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonLayoutParams.setMargins(margin, 0, margin, 0);
        // Removing first lets repeated calls re-add the same button with fresh layout params.
        // Android throws if a view that still has a parent is added again.
        rootLayout.removeView(closeButton);
        rootLayout.addView(closeButton, buttonLayoutParams);
    }

    protected void removeCloseButton() {
        rootLayout.removeView(closeButton);
    }

    /**
     * Sends the request without waiting for a result. An empty or null URL is skipped, and any
     * failure is swallowed.
     */
    private void sendClickTrace(String traceUrl) {
        if (traceUrl != null && traceUrl.length() > 0) {
            AdCommon.debug(TAG,"Ad Click Trace Request URL : " + traceUrl);
            try {
                HttpRequester sender = new HttpRequester(this);
                sender.get(traceUrl).send();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onGlobalLayout() {
        // Unregisters itself at the first layout pass, so the callback runs at most once per
        // registration.
        adView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }

    @Override
    protected void onDestroy() {
        // Dismissal is broadcast before teardown, so listeners hear it even if cleanup fails.
        Intent intent = new Intent();
        intent.setAction(ACTION_INTERSTITIAL_DISMISS);
        LocalBroadcaster.getInstance(this).sendBroadcast(intent);

        /**
         * destroy 이전에 제거
         */
        try {
            // The web view is detached from its parent before destroy. Any exception here,
            // including a failed cast of the parent, is ignored.
            if (adView != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
                adView.destroy();
            }
        } catch (Exception e) {
        }
        rootLayout.removeAllViews();

        super.onDestroy();
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Called reflectively, so a missing method or a null ad view only raises an exception,
            // and that exception is ignored. onResume below follows the same pattern.
            WebView.class.getDeclaredMethod("onPause").invoke(adView);
        } catch (Exception e) { /* ignore */
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            WebView.class.getDeclaredMethod("onResume").invoke(adView);
        } catch (Exception e) { /* ignore */
        }
    }
}
