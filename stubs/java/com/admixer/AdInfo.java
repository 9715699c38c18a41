// Stand-in for the AdMixer SDK's AdInfo: keeps what is set, for the stand-in ad views.
package com.admixer;

public class AdInfo {
    private final String appKey;
    private int interstitialTimeout;
    private int maxRetryCountInSlot;
    private String leftButtonText;
    private String rightButtonText;
    private String descriptionText;

    public AdInfo(String appKey) {
        this.appKey = appKey;
    }

    public void setInterstitialTimeout(int seconds) {
        interstitialTimeout = seconds;
    }

    public void setMaxRetryCountInSlot(int count) {
        maxRetryCountInSlot = count;
    }

    public void setButtonText(String left, String right) {
        leftButtonText = left;
        rightButtonText = right;
    }

    public String getLeftButtonText() {
        return leftButtonText;
    }

    public String getRightButtonText() {
        return rightButtonText;
    }

    public void setDescriptionText(String text) {
        descriptionText = text;
    }

    public String getDescriptionText() {
        return descriptionText;
    }
}
