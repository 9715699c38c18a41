// Stand-in for the AdFit SDK's ImageResource: CLOSE_BUTTON is a plain placeholder, a dark grey
// square 50 dp wide.
package com.kakao.adfit.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

public enum ImageResource {
    CLOSE_BUTTON;

    public Bitmap getBitmap(Context context) {
        int size = (int) (50 * context.getResources().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.DKGRAY);
        return bitmap;
    }
}
