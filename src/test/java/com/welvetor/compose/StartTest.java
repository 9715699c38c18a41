/*
 * Starts MainActivity under Robolectric and checks the state after the first start. The main menu
 * sits on a white background; a colour of -1 is 0xFFFFFFFF, opaque white. The ffmpeg_v7a file is
 * copied, made executable and its path stored in strRunablePath. Storage and camera permissions
 * are requested with code 1, and the ad view is a ViewGroup at index 1 of rl_top. Last, the decor
 * view is drawn into a bitmap and saved as a PNG. The path is relative to the working directory,
 * so the target folder must exist there.
 */
package com.welvetor.compose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/** The start: BaseApplication, then MainActivity on its main menu; writes target/start.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    @Test
    public void startsOnMainMenu() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getApplication() instanceof BaseApplication);
        assertNotNull(activity.findViewById(R.id.btn_photo));
        assertEquals(-1, ((ColorDrawable) activity.rlItem.getBackground()).getColor());
        File ffmpeg = activity.getFileStreamPath("ffmpeg_v7a");
        assertTrue(ffmpeg.length() > 0 && ffmpeg.canExecute());
        assertEquals(ffmpeg.getAbsolutePath(), activity.strRunablePath);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA),
                Arrays.asList(request.requestedPermissions));
        assertTrue(((ViewGroup) activity.findViewById(R.id.rl_top)).getChildAt(1) instanceof ViewGroup);

        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        FileOutputStream out = new FileOutputStream("target/start.png");
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
