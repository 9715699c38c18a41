/*
 * Shows an ad's HTML snippet in a transparent WebView and reports the result to an
 * AdItemViewListener. setAdInfo wraps the snippet in a minimal page with a device-width viewport.
 * startLoad must come afterward: it configures the WebView, installs a client and loads that page.
 * The isEventFired flag lets only the first of page-finished or load-error reach the listener.
 * Link navigations are handed to the listener instead of being loaded. stopLoad halts loading and
 * detaches both the client and the listener.
 */
package com.admixer.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.admixer.Logger;

import org.json.JSONException;
import org.json.JSONObject;

 public class RTBAdView extends WebView implements AdItemView {
   JSONObject adInfo;
   String htmlText;
   AdItemViewListener listener;
   /**
    * Set by whichever WebViewClient callback runs first and never cleared here, so at most one
    * load result is reported for this view.
    */
   boolean isEventFired;
  
  public RTBAdView(Context context) {
    super(context);
    
    setBackgroundColor(Color.TRANSPARENT);
  }

  @Override
  public void setAdInfo(JSONObject options, JSONObject adInfo) {
	this.adInfo = adInfo;
    try {
		// The snippet is read from the nested "html" object's "html_code" string. If either key is
		// missing, the exception is only printed and htmlText keeps its previous value, null on
		// the first call, which startLoad then loads.
		htmlText = "<!DOCTYPE html><html><head><meta name=\"HandheldFriendly\" content=\"true\"/><meta name=\"viewport\" content=\"width=device-width, user-scalable=no\"/></head><body>" +   adInfo.getJSONObject("html").getString("html_code") + "</body></html>";
		Logger.writeLog(Logger.LogLevel.Debug, htmlText );
	} catch (JSONException e) {
		e.printStackTrace();
	}
  }

  @Override
  @SuppressLint("SetJavaScriptEnabled")
public void startLoad() {
	
	WebSettings settings = this.getSettings();
	settings.setJavaScriptEnabled(true);// javascript
	settings.setLoadWithOverviewMode(true);
    settings.setUseWideViewPort(true); 
    settings.setDomStorageEnabled(true);
    setVerticalScrollBarEnabled(false);
    setHorizontalScrollBarEnabled(false);
    settings.setBuiltInZoomControls(false);
    settings.setSupportZoom(false);
    settings.setSupportMultipleWindows(true);
    settings.setPluginState( WebSettings.PluginState.ON );
    settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    settings.setAppCacheEnabled(false);
    // A scale of 100 means the page starts at 100 percent.
    this.setInitialScale(100);
    
    // Swallow move events so the ad cannot be scrolled
    this.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
        	
            // Only drag moves are consumed. Returning false for taps lets the WebView still handle
            // clicks on links.
            if (event.getAction() == MotionEvent.ACTION_MOVE ) {
                  return true;
            }
            return false;
        }
    	});
    
    
    this.setWebViewClient(new WebViewClient() {
        public void onPageFinished(WebView view, String url) {
          super.onPageFinished(view, url);
          
          // Once a result has been sent, later page-finished calls, such as those for frames or
          // reloads, are ignored.
          if (isEventFired == true)
            return;
          isEventFired = true;
          
          if (listener == null)
            return;
          listener.onAdLoaded(RTBAdView.this);
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
          if (isEventFired == true)
            return;
          isEventFired = true;
          if (listener == null)
            return;
          listener.onAdLoadFailed(RTBAdView.this, errorCode, description);
 
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
          if (listener != null)
            listener.onNeedOpenUrl(RTBAdView.this, url);
          // Returning true stops the WebView from navigating itself, so the URL opens only if a
          // listener handles it.
          return true;
        }
      });
    // Relative URLs in the snippet resolve against this http base instead of having no origin.
    this.loadDataWithBaseURL("http://localhost", htmlText, "text/html", "utf-8", null);
  }

  @Override
  public void stopLoad() {
    this.stopLoading();
  
    // Removing the client before clearing the listener means callbacks arriving after stop no
    // longer reach this view's handlers.
    this.setWebViewClient(null);
    this.listener = null;
  }

  @Override
  public void setAdItemViewListener(AdItemViewListener listener) {
    this.listener = listener;
  }


  @Override
  public JSONObject getAdInfo() {
    return this.adInfo;
  }

  @Override
  public View getView() {
    return this;
  }
}
