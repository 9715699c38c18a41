/*
 * Shows a full-screen HTML ad in a WebView and reports load success, failure or link clicks to an
 * AdItemViewListener. It follows the same setAdInfo-then-startLoad order and one-shot isEventFired
 * rule as the RTB view. Here the markup comes from the top-level "full_screen_text" string, the
 * body margins are zeroed, and the viewport also fixes the device height. Wide-viewport mode is
 * off and the default zoom is FAR, and no touch filter is installed. stopLoad first replaces the
 * page with about:blank.
 */
package com.admixer.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.admixer.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class RichAdView extends WebView implements AdItemView {
  String htmlText;
  JSONObject adInfo;
  AdItemViewListener listener;
  boolean isEventFired;
  
  public RichAdView(Context context) {
    super(context);
  }

  @Override
  public void setAdInfo(JSONObject options, JSONObject adInfo) {
    this.adInfo = adInfo;
    
    try {
      // If "full_screen_text" is missing, the exception is only printed and htmlText stays
      // unchanged, null if never set.
      this.htmlText = "<!DOCTYPE html><html><head><meta name=\"HandheldFriendly\" content=\"true\"/><meta name=\"viewport\" content=\"width=device-width, height=device-height, user-scalable=no\"/><style type=\"text/css\"> body { margin-left: 0px; margin-top: 0px; margin-right: 0px; margin-bottom: 0px; }" +
          " </style></head><body>" + adInfo.getString("full_screen_text") + "</body></html>";
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  @Override
  @SuppressLint("SetJavaScriptEnabled")
  public void startLoad() {
    Logger.writeLog(Logger.LogLevel.Debug, "Initial House Ad Contents");
    WebSettings settings = this.getSettings();
    settings.setJavaScriptEnabled(true);// javascript
    settings.setLoadWithOverviewMode(true);
    settings.setUseWideViewPort(false);
    settings.setDomStorageEnabled(true);
    this.setVerticalScrollBarEnabled(false);
    this.setHorizontalScrollBarEnabled(false);
    settings.setBuiltInZoomControls(false);
    settings.setSupportZoom(false);
    settings.setSupportMultipleWindows(true);
    settings.setPluginState(WebSettings.PluginState.ON);
    settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    settings.setAppCacheEnabled(false);
    
    this.setWebViewClient(new WebViewClient() {
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        
        // Only the first finished or failed event is forwarded; the flag is not reset on a later
        // startLoad.
        if (isEventFired == true)
          return;
        isEventFired = true;
        
        if (listener == null)
          return;
        
        listener.onAdLoaded(RichAdView.this);
      }

      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (isEventFired == true)
          return;
        isEventFired = true;
        
        if (listener == null)
          return;
        listener.onAdLoadFailed(RichAdView.this, errorCode, description);
      }
      
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (listener != null)
          listener.onNeedOpenUrl(RichAdView.this, url);
        // Returning true keeps the ad page in place and leaves opening the URL to the listener.
        return true;
      }
    });

    this.loadDataWithBaseURL("http://localhost", this.htmlText, "text/html", "utf-8", null);
  }

  @Override
  public void stopLoad() {
    // Loading about:blank swaps out the ad page and its running scripts before loading is stopped
    // and the callbacks are cut off.
    this.loadUrl("about:blank");
    this.stopLoading();
    this.setWebViewClient(null);
    this.listener = null;
  }
  
  @Override
  public void setAdItemViewListener(AdItemViewListener listener) {
    this.listener = listener;
  }
  
  public JSONObject getAdInfo() {
    return adInfo;
  }

  public View getView() {
    return this;
  }
}
