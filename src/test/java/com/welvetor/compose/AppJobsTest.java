/*
 * Robolectric tests that drive MainActivity through its menus and jobs end to end: page
 * navigation, the exit question, photo and video memes, the Result page's display, playback, share
 * and upload failure, error dialogs, soft-keyboard hiding and the ffmpeg copy. Each test starts
 * the app through AppTestSupport and answers the picker or camera intent with a file it writes
 * into the cache directory. It then waits with idleUntil, because the work finishes off the main
 * thread. The outcome is read from the extras of the intent that starts Result. The video tests
 * run the host's ffmpeg executable, so ffmpeg must be on the PATH.
 */
package com.welvetor.compose;

import static com.welvetor.compose.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppJobsTest {

    /**
     * The dialog registry is global to the test, so this returns whichever dialog the app showed
     * last, not necessarily one tied to a given activity.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void mainMenuOpensEachPageAndBackReturns() {
        MainActivity a = startApp();
        click(a, R.id.btn_photo);
        click(a, R.id.btn_gallery);
        // The gallery button of the photo page asks for a result with ACTION_PICK;
        // nextStartedForResult takes that request off the shadow's queue.
        assertEquals(Intent.ACTION_PICK, nextStartedForResult(a).getAction());
        back(a);
        assertNotNull(a.findViewById(R.id.btn_photo));
        // btn_make only exists on a work page, so its absence shows back left the photo page and
        // restored the menu.
        assertNull(a.findViewById(R.id.btn_make));

        // Gives the window its focus back, as answer does after a picker returns, before the video
        // page is opened.
        a.onWindowFocusChanged(true);
        click(a, R.id.btn_video);
        click(a, R.id.btn_gallery);
        Intent pick = nextStartedForResult(a);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("video/*", pick.getType());
        back(a);

        click(a, R.id.btn_more);
        assertNotNull(a.findViewById(R.id.btn_mosaic));
        back(a);
        assertNotNull(a.findViewById(R.id.btn_photo));
        assertFalse(a.isFinishing());
    }

    @Test
    public void backOnMainMenuAsksBeforeClosing() {
        MainActivity a = startApp();
        back(a);
        AlertDialog dialog = latestDialog();
        assertEquals("앱을 종료 하시겠습니까?", message(dialog));
        assertEquals("아니오", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The negative button must only dismiss the dialog; the positive one below is the one that
        // finishes the activity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(a.isFinishing());

        back(a);
        dialog = latestDialog();
        assertEquals("예", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void photoMemeIsSavedScannedAndShown() throws Exception {
        MainActivity a = startApp();
        click(a, R.id.btn_photo);
        click(a, R.id.btn_gallery);
        // A 400 x 300 solid red picture, so any pixel away from the caption must stay red.
        File photo = solidPng(400, 300, Color.RED, "photo.png");
        answer(a, nextStartedForResult(a), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        ((EditText) a.findViewById(R.id.et_caption)).setText("HELLO");
        click(a, R.id.btn_make);
        Intent result = waitForResultPage(a);

        String path = result.getStringExtra("RESULT_PATH_NAME");
        assertEquals("짤방제조기", new File(path).getParentFile().getName());
        Bitmap made = BitmapFactory.decodeFile(path);
        // The saved meme is 640 x 426 even though the source is 400 x 300; these exact sizes are
        // what the test pins.
        assertEquals(640, made.getWidth());
        assertEquals(426, made.getHeight());
        assertEquals(Color.RED, made.getPixel(320, 100));
        // hasColor scans only the lower half, where the caption's white and black pixels are
        // expected; (320, 100) in the upper half is still pure red.
        assertTrue(hasColor(made, Color.WHITE) && hasColor(made, Color.BLACK));
        assertFalse(result.getBooleanExtra("RESULT_VIDEO", true));

        Result page = Robolectric.buildActivity(Result.class, result).setup().get();
        final ImageView shown = (ImageView) page.findViewById(R.id.iv_bg);
        // Result loads its image asynchronously, so the test waits for the drawable instead of
        // checking it at once.
        idleUntil(() -> shown.getDrawable() != null);
        assertEquals(View.INVISIBLE, page.findViewById(R.id.btn_play).getVisibility());
        click(page, R.id.btn_share);
        // Sharing goes through a chooser; the real share intent sits in its EXTRA_INTENT, and its
        // stream must be the RESULT_URI the making step produced.
        Intent chooser = shadowOf(page).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.parse(result.getStringExtra("RESULT_URI")), share.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("image/png", share.getType());
    }

    @Test
    public void failedUploadIsTold() throws Exception {
        Intent missing = new Intent(RuntimeEnvironment.getApplication(), Result.class)
                .putExtra("RESULT_PATH_NAME", "/missing.png").putExtra("RESULT_URI", "file:///missing.png");
        Result page = Robolectric.buildActivity(Result.class, missing).setup().get();
        page.upload();
        // page.dialog is shown while the upload runs; once it is hidden the failure toast must
        // already be posted.
        idleUntil(() -> !page.dialog.isShowing());
        assertEquals("업로드에 실패했습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void makeWithNothingPickedShowsErrorAndPageStaysUsable() {
        MainActivity a = startApp();
        click(a, R.id.btn_photo);
        click(a, R.id.btn_make);
        AlertDialog dialog = latestDialog();
        assertEquals("사진을 먼저 선택해 주세요.", message(dialog));
        // After the error dialog is dismissed, the gallery button still starts a picker, so the
        // page has not been left blocked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        click(a, R.id.btn_gallery);
        assertNotNull(shadowOf(a).getNextStartedActivityForResult());
    }

    @Test
    public void videoMemeIsMadeByFfmpegAndPlayed() throws Exception {
        File video = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        Process p = new ProcessBuilder("ffmpeg", "-y", "-f", "lavfi", "-i", "color=c=blue:s=320x240:d=1",
                "-pix_fmt", "yuv420p", video.getAbsolutePath()).redirectErrorStream(true).start();
        // The output is drained before waitFor; with stderr merged into stdout, a full pipe could
        // otherwise stall ffmpeg and waitFor would never return.
        p.getInputStream().readAllBytes();
        assertEquals(0, p.waitFor());

        MainActivity a = startApp();
        click(a, R.id.btn_video);
        click(a, R.id.btn_gallery);
        answer(a, nextStartedForResult(a), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        ((EditText) a.findViewById(R.id.et_caption)).setText("VIDEO");
        click(a, R.id.btn_make);
        Intent result = waitForResultPage(a);

        String path = result.getStringExtra("RESULT_PATH_NAME");
        assertTrue(path.endsWith(".mp4") && new File(path).length() > 0);
        // mDialogMsg ending in "%" shows the progress text was updated while ffmpeg ran.
        assertTrue(a.mDialogMsg.endsWith("%"));
        assertTrue(result.getBooleanExtra("RESULT_VIDEO", false));
        Process probe = new ProcessBuilder("ffmpeg", "-i", path).redirectErrorStream(true).start();
        // ffmpeg -i with no output file prints the stream details, including the 640x960 size,
        // before it exits with an error; only that text is checked, not the exit code.
        assertTrue(new String(probe.getInputStream().readAllBytes()).contains("640x960"));

        // ShadowMediaPlayer needs media info registered for the path: a 1000 ms duration and a 0
        // ms preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        Result page = Robolectric.buildActivity(Result.class, result).setup().get();
        assertEquals(View.VISIBLE, page.findViewById(R.id.btn_play).getVisibility());
        android.view.SurfaceView surface = (android.view.SurfaceView) page.findViewById(R.id.movie);
        // The fake holder never creates a surface by itself, so each registered callback is called
        // by hand to let the player attach.
        for (android.view.SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            cb.surfaceCreated(surface.getHolder());
        // Runs every main-looper task due within the next 600 ms before play is clicked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        click(page, R.id.btn_play);
        assertTrue(page.mMoviePlayer.getMediaPlayer().isPlaying());
        click(page, R.id.btn_pause);
        assertFalse(page.mMoviePlayer.getMediaPlayer().isPlaying());
        // Makes setting /missing.mp4 as data source throw, so play must report failure with false.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/missing.mp4"), new FileNotFoundException());
        assertFalse(page.mMoviePlayer.play("/missing.mp4"));
        click(page, R.id.btn_share);
        Intent share = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", share.getType());
    }

    @Test
    public void failingFfmpegOnRecordedVideoShowsError() throws Exception {
        MainActivity a = startApp();
        click(a, R.id.btn_video);
        click(a, R.id.btn_camera);
        Intent record = nextStartedForResult(a);
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.getAction());
        File broken = new File(RuntimeEnvironment.getApplication().getCacheDir(), "broken.mp4");
        FileOutputStream out = new FileOutputStream(broken);
        out.write("not a video".getBytes());
        out.close();
        // The recorded "video" is a plain text file, so ffmpeg fails and the app must show its
        // error dialog rather than a result page.
        answer(a, record, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(broken)));
        click(a, R.id.btn_make);
        idleUntil(() -> "짤방을 만들지 못했습니다.".equals(shadowOf(latestDialog()).getMessage()));
    }

    @Test
    public void softKeyboardHidesAdsAndWorkPageButtons() {
        MainActivity a = startApp();
        RelativeLayout top = (RelativeLayout) a.findViewById(R.id.rl_top);
        View ads = top.getChildAt(1);
        View root = a.findViewById(R.id.rl_root);
        // A root only 100 px high stands for the space left by an open soft keyboard; the ad view
        // at index 1 of rl_top must then be gone.
        root.getLayoutParams().height = 100;
        root.requestLayout();
        idle();
        assertEquals(View.GONE, ads.getVisibility());
        root.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        root.requestLayout();
        idle();
        assertEquals(View.VISIBLE, ads.getVisibility());

        click(a, R.id.btn_photo);
        LinearLayoutThatDetectsSoftKeyboard page = (LinearLayoutThatDetectsSoftKeyboard) a.rlItem.getChildAt(0);
        View buttons = a.findViewById(R.id.ll_buttons);
        // Measuring the work page at 100 px high hides ll_buttons; measuring it at the full screen
        // height shows them again.
        page.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        assertEquals(View.GONE, buttons.getVisibility());
        page.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(a.getScreenHeight(), View.MeasureSpec.EXACTLY));
        assertEquals(View.VISIBLE, buttons.getVisibility());
    }

    @Test
    public void ffmpegCopyIsSkippedWhenPresent() throws Exception {
        FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("ffmpeg_v7a", 0);
        out.write("kept".getBytes());
        out.close();
        MainActivity a = startApp();
        // The four bytes written beforehand are still there, so the app kept an existing
        // ffmpeg_v7a file instead of copying over it.
        assertEquals(4, a.getFileStreamPath("ffmpeg_v7a").length());
    }

    /**
     * Each getNextStartedActivity call removes that intent, so intents without a component are
     * discarded until an explicit one appears, which must be Result.
     */
    private static Intent waitForResultPage(MainActivity a) throws Exception {
        final Intent[] started = new Intent[1];
        idleUntil(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null
                && started[0].getComponent() != null);
        assertEquals(Result.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    /**
     * Exact colour match, searched from the middle row down; returns false when no pixel in the
     * lower half matches.
     */
    private static boolean hasColor(Bitmap bitmap, int color) {
        for (int y = bitmap.getHeight() / 2; y < bitmap.getHeight(); y++)
            for (int x = 0; x < bitmap.getWidth(); x++)
                if (bitmap.getPixel(x, y) == color)
                    return true;
        return false;
    }
}
