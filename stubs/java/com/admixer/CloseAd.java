// Stand-in for the AdMixer SDK's CloseAd: no ad is fetched; show() opens a plain AlertDialog with
// AdInfo's description and button texts, and its buttons call the listener.
package com.admixer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class CloseAd {
    private AdInfo adInfo;
    private CloseAdListener listener;

    public CloseAd(Context context) {
    }

    public void setAdInfo(AdInfo adInfo, Activity activity) {
        this.adInfo = adInfo;
    }

    public void setCloseAdListener(CloseAdListener listener) {
        this.listener = listener;
    }

    public void startCloseAd() {
    }

    public void show(Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(adInfo.getDescriptionText())
                .setPositiveButton(adInfo.getLeftButtonText(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null)
                            listener.onLeftClicked("", CloseAd.this);
                    }
                })
                .setNegativeButton(adInfo.getRightButtonText(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null)
                            listener.onRightClicked("", CloseAd.this);
                    }
                })
                .show();
        // onShowedCloseAd fires as soon as show() opens the dialog, before any button is pressed;
        // every callback here gets an empty adapter name.
        if (listener != null)
            listener.onShowedCloseAd("", this);
    }
}
