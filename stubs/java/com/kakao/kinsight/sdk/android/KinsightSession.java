// Stand-in for the Kinsight analytics session: tracks whether it is open, sends nothing.
package com.kakao.kinsight.sdk.android;

import android.content.Context;

public class KinsightSession {
    private boolean open;

    public KinsightSession(Context context) {
    }

    public void open() {
        open = true;
    }

    public void close() {
        open = false;
    }
}
