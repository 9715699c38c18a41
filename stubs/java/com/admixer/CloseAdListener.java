// Stand-in for the AdMixer SDK's close ad listener.
package com.admixer;

public interface CloseAdListener {
    void onLeaveCloseAd(String adapterName, CloseAd closeAd);

    void onShowedCloseAd(String adapterName, CloseAd closeAd);

    void onLeftClicked(String adapterName, CloseAd closeAd);

    void onRightClicked(String adapterName, CloseAd closeAd);

    void onCloseAdFailedToReceive(int errorCode, String errorMsg, CloseAd closeAd);

    void onCloseAdReceived(String adapterName, CloseAd closeAd);
}
