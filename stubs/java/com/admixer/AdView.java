// Stand-in for the AdMixer SDK's banner AdView: a plain empty view; no ad server is reached.
package com.admixer;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout {
    public AdView(Context context) {
        super(context);
    }

    public void setAdInfo(AdInfo adInfo, Activity activity) {
    }

    public void setAdViewListener(AdViewListener listener) {
    }
}
