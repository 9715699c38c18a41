// Stand-in for the AdFit SDK's NetworkStateProvider: the last network state DeviceUtils read.
package com.kakao.adfit.common.util;

public class NetworkStateProvider {
    private static NetworkState state = new NetworkState(false);

    static void setState(NetworkState newState) {
        state = newState;
    }

    public static NetworkState getState() {
        return state;
    }
}
