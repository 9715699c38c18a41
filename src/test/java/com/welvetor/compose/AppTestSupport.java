package com.welvetor.compose;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.KeyEvent;
import android.widget.ImageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Helpers for the app's job tests, and the stand-in for Android's media scanner. */
public class AppTestSupport {

    /** Stands in for the "media" provider: every scanned file gets a gallery Uri that opens it. */
    public static class MediaProvider extends ContentProvider {
        /**
         * The position in this list plus one is a file's id; scanning the same file twice gives it
         * a second id.
         */
        final List<File> scanned = new ArrayList<File>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Any other method, or a path that does not exist, gets an empty Bundle with no
            // EXTRA_STREAM.
            if ("scan_file".equals(method) && new File(arg).exists()) {
                scanned.add(new File(arg));
                out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + scanned.size()));
            }
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // A non-numeric last segment makes parseInt throw; ids outside 1 to scanned.size(),
            // such as .../file/3 after two scans, throw FileNotFoundException.
            int id = Integer.parseInt(uri.getLastPathSegment());
            if (id < 1 || id > scanned.size())
                throw new FileNotFoundException(uri.toString());
            // The file is always opened read-only, whatever mode was asked for.
            return ParcelFileDescriptor.open(scanned.get(id - 1), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static void registerMediaScanner() {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    static MainActivity startApp() {
        registerMediaScanner();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static void back(Activity activity) {
        // Calls the activity's own onKeyDown, so the app's back handling runs without going
        // through the window.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, with the clock, until the condition holds (work runs on other threads too). */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // Gives up after 60 s of real time; each round advances the looper clock 50 ms and sleeps
        // 20 ms so background threads can progress.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** The started activity answers, and the window gets its focus back. */
    static void answer(Activity activity, Intent request, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(request, resultCode, data);
        activity.onWindowFocusChanged(true);
        idle();
    }

    static Intent nextStartedForResult(Activity activity) {
        // Takes the oldest request not yet taken; it fails with a NullPointerException when none
        // was started.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    static File png(Bitmap bitmap, String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality value 100 has no effect and pixels read back exactly.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** The bitmap an ImageView shows, or null. */
    static Bitmap shownBitmap(Activity activity, int id) {
        Drawable drawable = ((ImageView) activity.findViewById(id)).getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    static File solidPng(int w, int h, int color, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return png(bitmap, name);
    }
}
