// Stand-in for the AdMixer SDK's banner listener.
package com.admixer;

public interface AdViewListener {
    void onClickedAd(String adapterName, AdView adView);

    void onFailedToReceiveAd(int errorCode, String errorMsg, AdView adView);

    void onReceivedAd(String adapterName, AdView adView);
}
