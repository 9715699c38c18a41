// Stand-in for the AdMixer SDK's interstitial listener.
package com.admixer;

public interface InterstitialAdListener {
    void onInterstitialAdShown(String adapterName, InterstitialAd ad);

    void onInterstitialAdClosed(InterstitialAd ad);

    void onInterstitialAdReceived(String adapterName, InterstitialAd ad);

    void onInterstitialAdFailedToReceive(int errorCode, String errorMsg, InterstitialAd ad);

    void onLeftClicked(String adapterName, InterstitialAd ad);

    void onRightClicked(String adapterName, InterstitialAd ad);
}
