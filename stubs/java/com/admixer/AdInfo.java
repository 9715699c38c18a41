// Stand-in for the AdMixer SDK's AdInfo: keeps the close dialog's texts, for the stand-in CloseAd;
// the other settings have no ad server to go to.
package com.admixer;

public class AdInfo {
    private String leftButtonText;
    private String rightButtonText;
    private String descriptionText;

    public AdInfo(String appKey) {
    }

    public void setInterstitialTimeout(int seconds) {
    }

    public void setMaxRetryCountInSlot(int count) {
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
