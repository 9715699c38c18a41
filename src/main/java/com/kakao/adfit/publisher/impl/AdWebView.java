/*
 * Wraps an Android WebView for showing ad HTML. The constructor's init sets up settings, touch
 * focus, the WebView and Chrome clients, and a background network check whose result is later
 * added to opened links. AdWebViewClient starts a 30-second timer thread on each page start and
 * cancels it on finish or error; if the page is still loading when it expires, it reports a
 * timeout through the error listener on the main thread. injectJavaScript runs scripts only after
 * onPageFinished has marked the page loaded. Links the page tries to follow are sent to an in-app
 * browser activity instead of loading in place.
 */
package com.kakao.adfit.publisher.impl;

import static android.os.Build.VERSION.SDK_INT;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.kakao.adfit.common.error.ErrorReporter;
import com.kakao.adfit.common.util.NetworkCheckTask;
import com.kakao.adfit.common.util.ReflectionUtil;
import com.kakao.adfit.common.util.UserAgentUtil;
import com.kakao.adfit.common.inappbrowser.activity.IABActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

public class AdWebView extends WebView {
    private static final String TAG = AdWebView.class.getSimpleName();

    /**
     * Starts false and is only ever set to true, by onPageFinished; injectJavaScript checks it, so
     * scripts sent before the first finished load are dropped rather than queued.
     */
    private AtomicBoolean pageLoaded = new AtomicBoolean(false);

    /**
     * Volatile because the network-check thread writes it and shouldOverrideUrlLoading reads it on
     * the UI thread; until that thread finishes it is null, so links opened earlier carry the text
     * "b=null".
     */
    private volatile String loadState;
    /**
     * Plain storage for the callbacks set through the public setters; each getter returns whatever
     * was last set, possibly null, so callers check for null before invoking.
     */
    static class ListenerHolder {
        private OnReadyListener readyListener;
        private OnOpenListener openListener;
        private OnCloseListener closeListener;
        private OnErrorListener errorListener;
    }

    private ListenerHolder listeners = new ListenerHolder();
    private GestureDetector gestureDetector;
    /**
     * Forwards single taps to the listener set through setOnGestureSingleTapUpListener and returns
     * its answer, or false when none is set; dispatchTouchEvent feeds every touch event to the
     * detector built from this.
     */
    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        public boolean onSingleTapUp(MotionEvent e) {
            if (getOnGestureSingleTapUpListener() != null) {
                return getOnGestureSingleTapUpListener().onSingleTapUp(e);
            }

            return false;
        }
    };

    private OnSingleTapUpListener singleTapListener;

    public OnReadyListener getOnReadyListener() {
        return listeners.readyListener;
    }

    public void setOnReadyListener(OnReadyListener readyListener) {
        listeners.readyListener = readyListener;
    }

    public OnOpenListener getOnOpenListener() {
        return listeners.openListener;
    }

    public void setOnOpenListener(OnOpenListener openListener) {
        listeners.openListener = openListener;
    }

    public OnCloseListener getOnCloseListener() {
        return listeners.closeListener;
    }

    public void setOnCloseListener(OnCloseListener closeListener) {
        listeners.closeListener = closeListener;
    }

    public OnErrorListener getOnErrorListener() {
        return listeners.errorListener;
    }

    public void setOnErrorListener(OnErrorListener errorListener) {
        listeners.errorListener = errorListener;
    }

    public OnSingleTapUpListener getOnGestureSingleTapUpListener() {
        return singleTapListener;
    }

    public void setOnGestureSingleTapUpListener(OnSingleTapUpListener listener) {
        this.singleTapListener = listener;
    }

    public AdWebView(Context context) {
        this(context, false);
    }

    private boolean showProgress = false;

    public AdWebView(final Context context, boolean showProgress) {
        // Exceptions from init are reported rather than thrown, so a failure part-way leaves a
        // view that exists but may be only partly configured.
        super(context, null, -1);
        try {
            init(context, showProgress);
        } catch (Exception e) {
            ErrorReporter.getInstance().report(e);
        }
    }

    @SuppressLint("NewApi")
    private static void disableOverScroll(final WebView webView) {
        // The constant is read from the runtime class by reflection and passed to
        // setOverScrollMode only if that method is found; any failure, such as the field being
        // absent, is swallowed and overscroll stays as it was.
        final Class<?> webViewClass = webView.getClass();
        try {
            final Field overScrollMode = webViewClass.getField("OVER_SCROLL_NEVER");
            final int overScrollModeNever = (Integer) overScrollMode.get(webView);

            final Method setOverScrollMode = ReflectionUtil.getMethod(webViewClass, "setOverScrollMode", int.class);
            if (setOverScrollMode != null) {
                ReflectionUtil.invoke(webView, setOverScrollMode, overScrollModeNever);
            }
        } catch (Exception ignored) {
        }
    }

    @SuppressLint("NewApi")
    private static void useSoftwareLayer(final AdWebView webView) {
        try {
            // Looked up on WebView by reflection and given a null Paint, so the view renders with
            // a software layer when the method exists; if lookup or the call fails, the layer type
            // is left unchanged.
            Method setLayerType = ReflectionUtil.getMethod(WebView.class, "setLayerType", int.class, Paint.class);
            if (setLayerType != null) {
                ReflectionUtil.invoke(webView, setLayerType, View.LAYER_TYPE_SOFTWARE, null);
            }
        } catch (Exception ignored) {
        }
    }

    private boolean getPageLoaded() {
        return pageLoaded.get();
    }

    private void setPageLoaded(boolean enable) {
        // The previous value returned by getAndSet is discarded, so this acts as a plain atomic
        // set.
        pageLoaded.getAndSet(enable);
    }

    public void injectJavaScript(String javascript) {
        // For example "alert(1)" becomes "javascript:alert(1)", which passes the scheme check and
        // is loaded as a URL once the page is loaded; if the check fails or the page is not loaded
        // yet, nothing happens.
        String url = "javascript:" + javascript;
        if (!URLUtil.isJavaScriptUrl(url)) {
            return;
        }
        try {
            if (getPageLoaded()) {
                AdCommon.debug(TAG, "[InjectJavaScript] " + javascript);
                super.loadUrl(url);
            }
        } catch (Exception e) {
            AdCommon.debug(TAG, e.toString(), e);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void init(final Context context, boolean showProgress) {
        // Not focusable by key navigation but focusable on touch; the touch listener below
        // requests focus on down and up so form fields in the ad can still take input.
        setFocusable(false);
        setFocusableInTouchMode(true);
        setBackgroundColor(Color.TRANSPARENT);
        final WebSettings settings = this.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUserAgentString(UserAgentUtil.getUserAgent(context));
        if (SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            settings.setDomStorageEnabled(true);
        }
        settings.setSupportMultipleWindows(false);
        settings.setSavePassword(false);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setLoadsImagesAutomatically(true);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        settings.setAllowFileAccess(false);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        // The caching choice comes from AdCommon at construction time; setCache can be called
        // again later to change it.
        setCache(AdCommon.isUseAdCache());
        if (SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            AdCommon.debug(TAG, "Disable WebView Overscroll");
            disableOverScroll(this);
        }
        if (SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            useSoftwareLayer(AdWebView.this);
        }

        // Returns false so the touch still reaches the WebView's own handling after focus is
        // requested.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                final int action = ev.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        // 포커스가 없는 경우 다시 준다.
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }

                return false;
            }
        });

        setWebViewClient(new AdWebViewClient());
        // The same instance is kept in the chromeClient field, which destroy sets to null.
        setWebChromeClient(chromeClient);
        gestureDetector = new GestureDetector(getContext(), gestureListener);
        this.showProgress = showProgress;

        // The wait for the network check runs on its own thread, so making the view never blocks
        // the caller. Its result picks the state sent as "b=" on every opened link: "F" when the
        // check returns true, "B" when false, and "E" when the wait is interrupted or the task
        // throws.
        new Thread() {
            public void run() {
                Boolean check = false;
                try {
                    // get() blocks this background thread, not the caller, until the task
                    // finishes.
                    check = new NetworkCheckTask().execute(context).get();
                    if (check)
                    {
                        loadState = "F";
                    }
                    else
                    {
                        loadState = "B";
                    }
                } catch (InterruptedException e) {
                    loadState = "E";
                } catch (ExecutionException e) {
                    loadState = "E";
                }
            }
        }.start();
    }

    public void clearContent() {
        // Blanking the body only takes effect when a page has finished loading, because
        // injectJavaScript drops scripts before that; the drawing cache and child views are
        // cleared either way.
        injectJavaScript("document.body.innerHTML='';");
        destroyDrawingCache();
        removeAllViews();
    }

    @Override
    public void destroy() {
        // Content is cleared before super.destroy, because injecting the blanking script needs a
        // WebView that has not been destroyed yet.
        clearContent();
        chromeClient = null;
        setOnKeyListener(null);
        gestureDetector = null;
        super.destroy();
    }

    public boolean openInAppBrowser(final String url) {
        try {
            final Context context = getContext();
            final Intent intent = new Intent(context, IABActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing in-app browser forward instead of
            // stacking another one, and NEW_TASK allows starting from a context that may not be an
            // activity.
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("inAppBrowserUrl", url);
            // Request code 0 with FLAG_UPDATE_CURRENT means repeated calls reuse one PendingIntent
            // and replace its URL extra with the newest one.
            final PendingIntent call = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            call.send();

        } catch (Throwable e) {
            ErrorReporter.getInstance().report(e);
        }
        // Returns true even when the launch failed and was reported, so shouldOverrideUrlLoading
        // always tells the WebView not to load the link itself.
        return true;
    }

    private boolean isVideoUrl(final String url) {
        return ".mov".endsWith(url) || ".avi".endsWith(url) || ".mpg".endsWith(url)
                || ".mpeg".endsWith(url) || ".wmv".endsWith(url) || ".wma".endsWith(url)
                || ".mp4".endsWith(url) || ".3pg".endsWith(url);
    }

    public void loadAdHtml(String html) {
        final String adUrl = AdCommon.getAdUrl();
        String baseUrl = adUrl.substring(0, adUrl.indexOf(":")) + "://display.ad.daum.net/";
        loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
    }

    /**
     * With caching, the normal cache mode is used and the drawing cache is kept; without it, the
     * WebView ignores its cache, clearCache(true) also deletes cached files on disk, and the
     * drawing cache is turned off.
     */
    public void setCache(boolean useCache) {
        if (useCache) {
            getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            setDrawingCacheEnabled(true);
        } else {
            getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            clearCache(true);
            setDrawingCacheEnabled(false);
        }
    }

    /**
     * Owns the load-timeout machinery: loading is shared with the timer thread, and delayThread
     * holds the timer for the current page start so later callbacks can cancel it.
     */
    private class AdWebViewClient extends WebViewClient {
        /**
         * Atomic because the timer thread reads it while UI-thread callbacks change it;
         * onPageFinished and onReceivedError set it to false so an expiring timer reports nothing.
         */
        AtomicBoolean loading = null;
        Thread delayThread = null;
        ProgressDialog progressDialog = null;

        protected static final long TIMEOUT_MS = 30 * 1000L; // 30 seconds

        public AdWebViewClient() {
            loading = new AtomicBoolean(true);
        }

        @Override
        public void onPageStarted(final WebView webView, String url, Bitmap favicon) {
            final AdWebView target = (webView instanceof AdWebView) ? (AdWebView) webView : null;
            try {
                // Any timer from an earlier start is stopped first, so only one timer watches the
                // current load.
                cancelDelayCheck();

                if (target == null) {
                    return;
                }
                loading.set(true);

                delayThread = new Thread("CheckIfContentDelayLoading") {
                    public void run() {
                        long startMs = System.currentTimeMillis();
                        try {
                            AdCommon.debug(TAG, "++++++++++++++++++++ Contents Loading ++++++++++++++++++++");
                            // Sleeps the full TIMEOUT_MS; an interrupt from cancelDelayCheck ends
                            // the wait early and, with the flag set again, skips the timeout path.
                            Thread.sleep(TIMEOUT_MS);
                        } catch (InterruptedException ie) {
                            AdCommon.debug(TAG, "++++++++++++++++++++ Thread has been interrupted ++++++++++++++++++++");
                            // The catch clears the flag; set it again so the check below skips the
                            // report.
                            Thread.currentThread().interrupt();
                        }
                        // Thread.interrupted() also clears the flag it reads; both branches only
                        // log the elapsed time, and only the uninterrupted branch can report an
                        // error.
                        if (Thread.interrupted()) {
                            long interval = System.currentTimeMillis() - startMs;
                            AdCommon.debug(TAG, interval + " Millis");
                        } else {
                            long interval = System.currentTimeMillis() - startMs;
                            AdCommon.debug(TAG, interval + " Millis");
                            if (loading.get()) {
                                AdCommon.debug(TAG, "++++++++++++++++++++ Thread timeout ++++++++++++++++++++");

                                // The error listener is called on the main looper because its
                                // handler may touch views and this code runs on the timer thread.
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (target.getOnErrorListener() != null) {
                                            target.getOnErrorListener().onError("Content Loading","Timeout");
                                        }
                                    }
                                });
                            } else {
                                AdCommon.debug(TAG, "++++++++++++++++++++ Success Loading ++++++++++++++++++++");
                            }
                        }
                    }
                };
                int priority = delayThread.getPriority();
                try {
                    // The timer copies a priority held in ThreadPriorityHolder; if that throws, it
                    // falls back to the priority it had on creation, which was inherited from the
                    // creating thread.
                    delayThread.setPriority(ThreadPriorityHolder.currentThreadPriority.get());
                } catch (Exception e) {
                    delayThread.setPriority(priority);
                }
                delayThread.start();
                // Only views created with showProgress true show the dialog; the same flag
                // controls dismissal in onPageFinished and onReceivedError.
                if (showProgress) {

                    // Cancelable. Cancelling stops the page load instead of just hiding the
                    // dialog. A dialog from an earlier start is dismissed first.
                    dismissProgress();
                    progressDialog = ProgressDialog.show(target.getContext(), "", "페이지를 불러오고 있습니다.\n잠시만 기다려주세요.", false);
                    progressDialog.setCancelable(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            AdCommon.debug(TAG, "Close window before expandable ad loaded");
                            try {
                                target.stopLoading();
                            } catch (Exception e) {
                                ErrorReporter.getInstance().report(e);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                AdCommon.debug(TAG, e.toString(), e);
                ErrorReporter.getInstance().report(e);

            }
            super.onPageStarted(webView, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // Cleared before the timer is cancelled, so a timer that wakes at this moment still
            // sees false and does not report a timeout for a load that already failed.
            loading.set(false);
            cancelDelayCheck();

            try {
                if (showProgress) {
                    dismissProgress();
                }
            } catch (Exception e) {
                AdCommon.debug(TAG, e.toString(), e);
            }

            AdCommon.debug(TAG, "Error: " + description);
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {

            // Same value as loadStateParam below, logged before the null check.
            AdCommon.debug(TAG, "[shouldOverrideUrlLoading] " + url + (url.contains("?")?"&":"?") + "b=" + loadState);
            final AdWebView target = (webView instanceof AdWebView) ? (AdWebView) webView : null;
            final String loadStateParam = (url.contains("?")?"&":"?") + "b=" + loadState;
            if (target == null) {
                // Returning false lets the WebView load the link normally when the view is not an
                // AdWebView.
                return false;
            }

            return target.openInAppBrowser(url + loadStateParam);
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            AdCommon.debug(TAG, "[onPageFinished] " + url);
            loading.set(false);

            final AdWebView target = (webView instanceof AdWebView) ? (AdWebView) webView : null;
            if (target == null) {
                return;
            }
            // Layout is requested and the view redrawn so its size and drawing follow the finished
            // content.
            webView.requestLayout();
            webView.invalidate();

            cancelDelayCheck();
            try {
                if (showProgress) {
                    dismissProgress();
                }
            } catch (Exception e) {
                AdCommon.debug(TAG, e.toString(), e);
            }

            // Marked loaded before onReady runs, so a ready listener can call injectJavaScript
            // right away.
            setPageLoaded(true);

            if (getOnReadyListener() != null) {
                getOnReadyListener().onReady();
            }
        }

        @Override
        public void onLoadResource(WebView webView, String url) {
            AdCommon.debug(TAG, "Loaded resource: " + url);
            super.onLoadResource(webView, url);
        }

        private void cancelDelayCheck() {
            // Only a live timer is interrupted and dropped; a finished one stays in the field
            // until the next page start replaces it.
            if (delayThread != null && delayThread.isAlive()) {
                delayThread.interrupt();
                delayThread = null;
            }
        }

        private void dismissProgress() {
            // The isShowing check lets this be called repeatedly, e.g. by both the
            // cancel-before-show in onPageStarted and onPageFinished.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    private WebChromeClient chromeClient = new WebChromeClient() {

        public void onProgressChanged(WebView view, int progress) {
            // Only logs; loading state and readiness are tracked by AdWebViewClient, not here.
            if (progress == 100) {
                AdCommon.debug(TAG, "Contents has been loaded");
            }
        }

        @Override
        public boolean onJsAlert(final WebView view, String url, String message, final JsResult result) {
            // Returning false for a null view leaves the alert to the WebView's default handling.
            if (view == null) {
                return false;
            }
            try {
                // The dialog's title is the page URL, and it cannot be cancelled, so only the OK
                // button confirms the result.
                new AlertDialog.Builder(view.getContext())
                        .setTitle(url)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new AlertDialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();
            } catch (Exception e) {
                // Without the dialog nothing else would confirm, and the page's script would wait.
                result.confirm();
            }
            // Returning true tells the WebView this alert is handled here and the script waits for
            // confirm().
            return true;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
            // a focused VideoView is taken out of the custom view and played directly
            if (view instanceof FrameLayout) {
                FrameLayout frameLayout = (FrameLayout) view;
                View focusedChild = frameLayout.getFocusedChild();
                if (focusedChild instanceof VideoView) {
                    VideoView videoView = (VideoView) focusedChild;
                    frameLayout.removeView(videoView);
                    videoView.start();
                }
            }
        }
    };

    public int getOrientation() {
        // Maps Surface rotation constants to degrees: ROTATION_90 gives 90 and ROTATION_270 gives
        // -90, while a value outside the four cases is returned unchanged.
        int rotation = getDefaultDisplay().getOrientation();
        switch (rotation) {
            case Surface.ROTATION_0:
                rotation = 0;
                break;
            case Surface.ROTATION_90:
                rotation = 90;
                break;
            case Surface.ROTATION_180:
                rotation = 180;
                break;
            case Surface.ROTATION_270:
                rotation = -90;
                break;
        }
        return rotation;
    }

    /**
     * Protected so a subclass can supply a different display for getOrientation.
     */
    protected Display getDefaultDisplay() {
        WindowManager manager = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        return manager.getDefaultDisplay();
    }

    /**
     * Whenever the window visibility changes, resumes this {@link android.webkit.WebView} if the
     * window and the view are both visible and pauses it otherwise.
     *
     * @param visibility The new window visibility
     */
    @Override
    protected void onWindowVisibilityChanged(final int visibility) {
        super.onWindowVisibilityChanged(visibility);

        try {
            if (visibility == VISIBLE && getVisibility() == VISIBLE) {
                // Reflection failures are ignored.
                WebView.class.getMethod("onResume").invoke(this);
            } else {
                // Method.invoke dispatches virtually, so an override of onPause or onResume in a
                // subclass is the one that runs.
                WebView.class.getMethod("onPause").invoke(this);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            // The detector sees every event first, but its result is ignored, so a single-tap
            // listener returning true does not stop super.dispatchTouchEvent from handling the
            // event; it is null after destroy.
            if (null != gestureDetector) {
                gestureDetector.onTouchEvent(ev);
            }
        } catch (Exception ignored) {
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Called from onPageFinished after the page is marked loaded.
     */
    public interface OnReadyListener {
        void onReady();
    }

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnCloseListener {
        void onClose();
    }

    /**
     * where names the stage and error the cause, e.g. ("Content Loading", "Timeout") from the load
     * timer.
     */
    public interface OnErrorListener {
        void onError(String where, String error);
    }

    /**
     * The returned value is passed back through the gesture listener to the GestureDetector.
     */
    public interface OnSingleTapUpListener {
        boolean onSingleTapUp(MotionEvent e);
    }
}
