/*
 * Tests MosaicProcess: loading a picture, pixelating or blacking out the selected area, dragging
 * the area and its corner handles, saving back into MainActivity, and the message shown without a
 * photo. A gradient whose colour follows the pixel position lets every expected block average be
 * worked out by hand. Tests load it through the picker, click the process button and wait until a
 * new bitmap is shown.
 */
package com.welvetor.compose;

import static com.welvetor.compose.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MosaicTest {

    /** 320x200 on the 320 px wide screen (scale 1): red = x / 2, green = y. */
    private static Uri gradient() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
        // Red runs 0 to 159 across and green 0 to 199 down.
        for (int x = 0; x < 320; x++)
            for (int y = 0; y < 200; y++)
                bitmap.setPixel(x, y, Color.rgb(x / 2, y, 0));
        return Uri.fromFile(png(bitmap, "gradient.png"));
    }

    /** Loads the gradient; the area starts at (106, 50), 106 x 100. */
    private static MosaicProcess load(Intent request) throws Exception {
        MosaicProcess m = Robolectric.buildActivity(MosaicProcess.class, request).setup().get();
        click(m, R.id.iv_loadpic);
        answer(m, nextStartedForResult(m), MosaicProcess.RESULT_OK, new Intent().setData(gradient()));
        return m;
    }

    private static void process(final MosaicProcess m) throws Exception {
        final Bitmap before = shownBitmap(m, R.id.iv_bg);
        click(m, R.id.iv_mosaic);
        // Compares bitmap references, so it waits until processing has swapped in a new Bitmap,
        // not just changed pixels.
        idleUntil(() -> shownBitmap(m, R.id.iv_bg) != before);
    }

    private static void drag(View v, int fromX, int fromY, int toX, int toY) {
        // Coordinates are relative to the view that gets the event; down and event times are 0.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, toY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, toY, 0));
        idle();
    }

    private static int left(MosaicProcess m, int id) {
        return ((RelativeLayout.LayoutParams) m.findViewById(id).getLayoutParams()).leftMargin;
    }

    @Test
    public void mosaicFromMorePageIsSavedAndStartsTheNextPhotoPage() throws Exception {
        MainActivity a = startApp();
        click(a, R.id.btn_more);
        click(a, R.id.btn_mosaic);
        Intent request = nextStartedForResult(a);
        assertEquals(1, request.getIntExtra("TYPE", 0));
        MosaicProcess m = load(request);
        process(m);
        // 20 px blocks are averaged; the last column of blocks is 6 px wide
        Bitmap done = shownBitmap(m, R.id.iv_bg);
        // The first block covers x 106-125 and y 50-69: red averages x / 2 = 57.5 and green 59.5,
        // both kept as 57 and 59. The last block is x 206-211 and y 130-149, giving 104 and 139.
        // (212, 149) and (105, 50) lie outside and keep x / 2 and y.
        assertEquals(Color.rgb(57, 59, 0), done.getPixel(106, 50));
        assertEquals(Color.rgb(57, 59, 0), done.getPixel(125, 69));
        assertEquals(Color.rgb(104, 139, 0), done.getPixel(211, 149));
        assertEquals(Color.rgb(106, 149, 0), done.getPixel(212, 149));
        assertEquals(Color.rgb(52, 50, 0), done.getPixel(105, 50));

        click(m, R.id.iv_save);
        idleUntil(m::isFinishing);
        // Saving finishes with USE_MOSAIC; once MainActivity gets it, the photo page opened next
        // already shows the 320 px mosaic picture.
        assertEquals(MosaicProcess.USE_MOSAIC, shadowOf(m).getResultCode());
        answer(a, request, MosaicProcess.USE_MOSAIC, shadowOf(m).getResultIntent());
        back(a);
        click(a, R.id.btn_photo);
        Bitmap picked = shownBitmap(a, R.id.iv_select);
        assertEquals(320, picked.getWidth());
        assertEquals(Color.rgb(57, 59, 0), picked.getPixel(106, 50));
    }

    @Test
    public void blackOutFillsOnlyTheArea() throws Exception {
        MosaicProcess m = load(new Intent().putExtra("TYPE", 2));
        process(m);
        Bitmap done = shownBitmap(m, R.id.iv_bg);
        // Type 2 paints the whole area black, edge pixels included, while pixels just outside keep
        // the gradient.
        assertEquals(Color.BLACK, done.getPixel(106, 50));
        assertEquals(Color.BLACK, done.getPixel(211, 149));
        assertEquals(Color.rgb(106, 149, 0), done.getPixel(212, 149));
        assertEquals(Color.rgb(52, 149, 0), done.getPixel(105, 149));
    }

    @Test
    public void dragMovesTheAreaWithinTheImageAndHandlesCannotCross() throws Exception {
        MosaicProcess m = load(new Intent().putExtra("TYPE", 1));
        View area = m.findViewById(R.id.rl_selectarea);
        drag(area, 150, 100, 160, 105);
        // Moving by +10 puts the area at 116, lt stays 30 px left of it at 86, and rd 76 px right
        // of its left edge at 192.
        assertEquals(116, left(m, R.id.rl_selectarea));
        assertEquals(86, left(m, R.id.iv_lt));
        assertEquals(192, left(m, R.id.iv_rd));

        // A -150 move would put the left edge at -34, outside the image, so the area stays at 116
        // instead of stopping at 0.
        drag(area, 150, 100, 0, 100);
        assertEquals(116, left(m, R.id.rl_selectarea));
        // Dragging lt 200 px right would cross the other handle and is ignored; dragging it 20 px
        // left moves it to 66 and the area's left edge to 96.
        drag(m.findViewById(R.id.iv_lt), 0, 0, 200, 0);
        assertEquals(86, left(m, R.id.iv_lt));
        drag(m.findViewById(R.id.iv_lt), 0, 0, -20, 0);
        assertEquals(66, left(m, R.id.iv_lt));
        assertEquals(96, left(m, R.id.rl_selectarea));
    }

    @Test
    public void processOrSaveWithNoPhotoShowsMessage() {
        MosaicProcess m = Robolectric.buildActivity(MosaicProcess.class, new Intent()).setup().get();
        click(m, R.id.iv_mosaic);
        assertEquals("지정된 이미지가 없습니다.", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage());
        // reset clears the last dialog, so the second check sees a dialog shown by the save
        // button.
        ShadowAlertDialog.reset();
        click(m, R.id.iv_save);
        assertEquals("지정된 이미지가 없습니다.", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage());
    }
}
