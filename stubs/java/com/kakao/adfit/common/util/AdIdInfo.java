// Stand-in for the AdFit SDK's AdIdInfo: an advertising id and its limit-tracking flag.
package com.kakao.adfit.common.util;

public class AdIdInfo {
    private final String id;
    private final boolean limitAdTrackingEnabled;

    AdIdInfo(String id, boolean limitAdTrackingEnabled) {
        this.id = id;
        this.limitAdTrackingEnabled = limitAdTrackingEnabled;
    }

    public String getId() {
        return id;
    }

    public boolean isLimitAdTrackingEnabled() {
        return limitAdTrackingEnabled;
    }
}
