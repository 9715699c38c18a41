// Stand-in for the AdMixer SDK's AdMixerManager: there are no ad adapters, so app codes are ignored.
package com.admixer;

public class AdMixerManager {
    private static final AdMixerManager instance = new AdMixerManager();

    public static AdMixerManager getInstance() {
        return instance;
    }

    public void setAdapterDefaultAppCode(String adapter, String appCode) {
    }
}
