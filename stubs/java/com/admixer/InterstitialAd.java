// Stand-in for the AdMixer SDK's InterstitialAd: there is no ad server, so each start reports,
// posted, that no ad was received.
package com.admixer;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private InterstitialAdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdInfo(AdInfo adInfo, Activity activity) {
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void startInterstitial() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onInterstitialAdFailedToReceive(-1, "no ad server", InterstitialAd.this);
            }
        });
    }
}
