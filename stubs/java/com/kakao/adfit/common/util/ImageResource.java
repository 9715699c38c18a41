// Stand-in for the AdFit SDK's ImageResource: CLOSE_BUTTON is a plain placeholder, a light grey
// square 50 dp wide with the word 닫기 on it, so that it shows on the interstitial's dark backdrop.
package com.kakao.adfit.common.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public enum ImageResource {
    CLOSE_BUTTON;

    public Bitmap getBitmap(Context context) {
        int size = (int) (50 * context.getResources().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.LTGRAY);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(size * 0.36f);
        paint.setTextAlign(Paint.Align.CENTER);
        new Canvas(bitmap).drawText("닫기", size / 2f, (size - paint.ascent() - paint.descent()) / 2, paint);
        return bitmap;
    }
}
