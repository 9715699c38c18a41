/*
 * Tests the camera activity Takepicaction and its round trip from the work page, with a shadow
 * whose takePicture hands a 64 x 48 green JPEG straight to the jpeg callback. Before each test,
 * camera 0 is registered as back-facing and camera 1 as front-facing. startCamera gives the opened
 * camera fixed preview and picture size lists, then fires the surface callbacks at 720 x 1280. The
 * activity therefore picks its sizes from known input. The tests cover the overlay frame,
 * autofocus gating the capture, camera switching and saving, and the size choice.
 */
package com.welvetor.compose;

import static com.welvetor.compose.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraTest.JpegCamera.class, qualifiers = "w360dp-h640dp-xhdpi")
public class CameraTest {

    /** Stands in for the camera device: a picture is a small green JPEG. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * The Camera this shadow stands behind, handed back to the jpeg callback as its camera
         * argument.
         */
        @RealObject Camera real;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            picture.eraseColor(Color.GREEN);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // JPEG is lossy, so assertGreen checks ranges rather than an exact colour.
            picture.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            jpeg.onPictureTaken(bytes.toByteArray(), real);
        }
    }

    @Before
    public void addCameras() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
    }

    private static Takepicaction startCamera(Intent request) {
        Takepicaction t = Robolectric.buildActivity(Takepicaction.class, request).setup().get();
        // Reads the private camera field and replaces the supported size lists before the surface
        // callbacks, so the size choice sees these lists.
        Camera camera = ReflectionHelpers.getField(t, "camera");
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("preview-size-values", "1280x720,640x480,320x240");
        parameters.set("picture-size-values", "3264x1836,1920x1080,1280x720,2592x1944,640x480");
        camera.setParameters(parameters);
        SurfaceView surface = (SurfaceView) t.findViewById(R.id.surface);
        SurfaceHolder holder = surface.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            // 720 x 1280 is a portrait surface, matching the isPortrait request.
            callback.surfaceChanged(holder, 0, 720, 1280);
        }
        return t;
    }

    @Test
    public void cameraPhotoComesBackToTheWorkPage() throws Exception {
        MainActivity a = startApp();
        click(a, R.id.btn_photo);
        ((EditText) a.findViewById(R.id.et_caption)).setText("CAMERA");
        click(a, R.id.btn_camera);
        Intent request = nextStartedForResult(a);
        Bitmap overlay = BitmapFactory.decodeFile(request.getStringExtra("framePath"));
        // The work page hands over a 960 px high overlay through framePath together with the
        // portrait flag.
        assertEquals(960, overlay.getHeight());
        assertTrue(request.getBooleanExtra("isPortrait", false));

        Takepicaction t = startCamera(request);
        assertEquals(960, shownBitmap(t, R.id.frameimg).getHeight());
        click(t, R.id.mainview);
        // A tap starts autofocus and blocks capture; only a successful focus callback makes
        // bTakePicAble true again.
        assertFalse(t.bTakePicAble);
        Camera camera = ReflectionHelpers.getField(t, "camera");
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        assertTrue(t.bTakePicAble);

        click(t, R.id.self_camera);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        click(t, R.id.take_camera);
        // While the capture is being saved, a tap on mainview must not request autofocus from the
        // new camera.
        click(t, R.id.mainview); // no focus while the capture is saved
        assertFalse(shadowOf((Camera) ReflectionHelpers.getField(t, "camera")).hasRequestedAutoFocus());
        idleUntil(t::isFinishing);
        File photo = new File(new File(Environment.getExternalStorageDirectory(), "짤방제조기"), "photofile");
        assertGreen(BitmapFactory.decodeFile(photo.getPath()));

        answer(a, request, Activity.RESULT_OK, shadowOf(t).getResultIntent());
        Bitmap picked = shownBitmap(a, R.id.iv_select);
        // The 64 x 48 capture arrives as 48 x 64.
        assertEquals(48, picked.getWidth()); // turned upright for the portrait page
        assertEquals(64, picked.getHeight());
        assertGreen(picked);
    }

    private static void assertGreen(Bitmap bitmap) {
        // Pixel (10, 10) lies well inside the picture; the wide margins absorb JPEG error.
        int pixel = bitmap.getPixel(10, 10);
        assertTrue(Color.green(pixel) > 200 && Color.red(pixel) < 50 && Color.blue(pixel) < 50);
    }

    @Test
    public void cancelOrSwitchWithNoOtherCameraClosesTheCamera() {
        Intent request = new Intent().putExtra("framePath", "/missing").putExtra("isPortrait", true);
        Takepicaction t = Robolectric.buildActivity(Takepicaction.class, request).setup().get();
        click(t, R.id.camera_cancel);
        assertTrue(t.isFinishing());

        t = Robolectric.buildActivity(Takepicaction.class, request).setup().get();
        // With one camera left at index 0, switching cannot open another camera, so within 200 ms
        // the activity finishes and hides its surface.
        ShadowCamera.clearCameraInfo(); // the other camera can't be had
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        click(t, R.id.self_camera);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(t.isFinishing());
        assertEquals(View.GONE, t.findViewById(R.id.surface).getVisibility());
    }

    @Test
    public void largestMatchingPreviewTakesThePictureNearestUnderTarget() throws Exception {
        File frame = solidPng(640, 960, Color.TRANSPARENT, "frame.png");
        Takepicaction t = startCamera(new Intent().putExtra("framePath", frame.getPath()).putExtra("isPortrait", true));
        // 1280x720 is the largest listed preview. Of the picture sizes with the same 16:9 shape,
        // 1920x1080 is chosen over 3264x1836. The preview view is laid out 720 x 1280, its size
        // swapped for portrait.
        assertEquals(1280, t.selectPreViewSize.width);
        assertEquals(720, t.selectPreViewSize.height);
        assertEquals(1920, t.selectPicSize.width);
        assertEquals(1080, t.selectPicSize.height);
        ViewGroup.LayoutParams preview = t.findViewById(R.id.surface).getLayoutParams();
        assertEquals(720, preview.width);
        assertEquals(1280, preview.height);
        Camera camera = ReflectionHelpers.getField(t, "camera");
        // The chosen picture size is also written into the camera's parameters.
        assertEquals(1920, camera.getParameters().getPictureSize().width);
    }
}
