/*
 * Checks that DecodeUtils.decode shrinks a PNG on disk to fit inside a width and height bound
 * while keeping its aspect ratio, leaves an image already inside the bound at its size, and gives
 * null for a file that cannot be read. Each case writes a blank PNG of a chosen size to the cache
 * directory through png, then decodes its file Uri.
 */
package com.welvetor.compose.utils;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DecodeUtilsTest {
    private static Uri png(Context context, int w, int h) throws Exception {
        // The file name comes from the size, so each size gets its own file.
        File file = new File(context.getCacheDir(), w + "x" + h + ".png");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return Uri.fromFile(file);
    }

    @Test
    public void fitsInsideTheBoundsKeepsSmallImagesAndGivesNullForUnreadable() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Width allows 640/2000 = 0.32 and height allows 960/1000 = 0.96; the smaller factor wins,
        // giving 640 by 320.
        Bitmap big = DecodeUtils.decode(context, png(context, 2000, 1000), 640, 960);
        assertEquals(640, big.getWidth());
        assertEquals(320, big.getHeight());
        // Here 960/4000 = 0.24 beats 640/2000 = 0.32, so 4000 by 2000 becomes 960 by 480.
        Bitmap sampled = DecodeUtils.decode(context, png(context, 4000, 2000), 960, 640);
        assertEquals(960, sampled.getWidth());
        assertEquals(480, sampled.getHeight());
        Bitmap small = DecodeUtils.decode(context, png(context, 100, 50), 640, 960);
        assertEquals(100, small.getWidth());
        assertNull(DecodeUtils.decode(context, Uri.fromFile(new File("/missing.png")), 640, 960));
    }
}
