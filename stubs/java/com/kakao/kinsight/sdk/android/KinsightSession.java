// Stand-in for the Kinsight analytics session: sends nothing.
package com.kakao.kinsight.sdk.android;

import android.content.Context;

public class KinsightSession {
    public KinsightSession(Context context) {
    }

    public void open() {
    }

    public void close() {
    }
}
