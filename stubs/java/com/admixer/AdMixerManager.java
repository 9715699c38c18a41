// Stand-in for the AdMixer SDK's AdMixerManager: keeps the adapters' default app codes.
package com.admixer;

import java.util.HashMap;
import java.util.Map;

public class AdMixerManager {
    private static final AdMixerManager instance = new AdMixerManager();
    private final Map<String, String> appCodes = new HashMap<String, String>();

    public static AdMixerManager getInstance() {
        return instance;
    }

    public void setAdapterDefaultAppCode(String adapter, String appCode) {
        appCodes.put(adapter, appCode);
    }
}
