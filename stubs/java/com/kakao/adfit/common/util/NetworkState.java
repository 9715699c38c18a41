// Stand-in for the AdFit SDK's NetworkState: whether the network is roaming.
package com.kakao.adfit.common.util;

public class NetworkState {
    private final boolean roaming;

    public NetworkState(boolean roaming) {
        this.roaming = roaming;
    }

    public boolean isRoaming() {
        return roaming;
    }
}
