/*
 * Hosts a photo and video editing app in one activity that swaps three page objects (main menu,
 * work page, "more" page) inside a single container and launches the gallery, camera, recorder,
 * mosaic and result screens. On create it asks for storage and camera permissions, copies a
 * bundled ffmpeg binary into private storage, builds the pages, and sets up banner and
 * interstitial ads plus analytics. Background work reports back through mHandler, using codes to
 * close or update the progress dialog, show an error, or open the result page. The current page
 * type in inflaterType decides how the back key and returned activity results are handled.
 */
package com.welvetor.compose;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextPaint;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.admixer.AdMixerManager;
import com.welvetor.compose.Inflater.MainProcess;
import com.welvetor.compose.Inflater.Mainmenu;
import com.welvetor.compose.Inflater.More;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.kakao.kinsight.sdk.android.KinsightSession;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Static fields are shared by every instance of this activity, so the last onCreate to run owns
 * the analytics session and Firebase instance.
 */
public class MainActivity extends BaseActivity {
    public static FirebaseAnalytics mFirebaseAnalytics;
    public static final TextPaint sTextPaint;

    public static final TextPaint sStrokePaint;

    static {
        // The stroke paint (black, 8 px outline) and fill paint (white) both use text size 60, so
        // text drawn with one lines up with text drawn with the other.
        sStrokePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        sStrokePaint.setStyle(Paint.Style.STROKE);
        sStrokePaint.setStrokeWidth(8);
        sStrokePaint.setColor(Color.rgb(0, 0, 0));
        sStrokePaint.setTextSize(60);

        sTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        sTextPaint.setStyle(Paint.Style.FILL);
        sTextPaint.setColor(Color.rgb(255, 255, 255));
        sTextPaint.setTextSize(60);
    }

    public static KinsightSession kinsightSession;

    private static final int RESULT_LOAD_IMAGE = 1001;
    private static final int TAKE_PICTURE_WITH_CAMERA = 1002;
    /**
     * Holds the absolute path of the copied ffmpeg binary once copyffmpeg succeeds.
     */
    public Process ffmpegProcess = null;
    private static final int REQUEST_TAKE_VIDEO = 1003;
    private static final int REQUEST_MOSAIC = 1004;
    public String strRunablePath = "";
    private int inflaterType;
    private String inflaterValue;
    public ProgressDialog dialog;
    public String savePhotoPath;
    public boolean click = true;
    public RelativeLayout rlItem = null;
    private Mainmenu mMainmenu = null;
    private MainProcess mMainProcess = null;
    private More mMore = null;
    private InterstitialAd mAdmobInterstitialAd;
    boolean mToBeFinished = false;
    public Uri createMosaicUri = null;
    public boolean createMosaic = false;
    boolean mInitialize = false;
    /**
     * Counts down the result-page openings left before an interstitial may be shown again; zero
     * means the next opening tries to show one.
     */
    private int mProcessCount = 0;
    /**
     * Set when an interstitial is shown instead of opening the result page, so onAdClosed knows to
     * open the page afterwards.
     */
    private boolean isNextStep = false;

    // -1: 오류 메시지 표시, 0: 결과 페이지 이동, 1: 다이얼로그 닫기, 2: 다이얼로그 메시지 갱신, 3: 전면 광고
    public final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1:
                    dismissDialog();
                    // Shows whatever mDialogMsg holds, so senders call setDialogMsg before posting
                    // -1; pressing OK lets the work page accept clicks again.
                    new AlertDialog.Builder(MainActivity.this)
                            .setMessage(mDialogMsg)
                            .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mMainProcess.clickAble = true;
                                }
                            })
                            .show();
                    break;
                case 0:
                    // 전면 광고는 결과 페이지 이동 4번마다 한 번 표시
                    if (mProcessCount == 0) {
                        // Trace: the count is 0 and an ad is loaded, so the count becomes 3 and
                        // the ad opens. The next three calls lower it 3, 2, 1 to 0 and open the
                        // result page directly. The call after that tries an ad again. If no ad is
                        // loaded, the count stays 0 and each call retries.
                        if (mAdmobInterstitialAd.isLoaded()) {
                            mProcessCount = 3;
                            isNextStep = true;
                            mAdmobInterstitialAd.show();
                        } else {
                            resultActivityCall();
                        }
                    } else {
                        mProcessCount--;
                        resultActivityCall();
                    }
                    break;
                case 1:
                    dismissDialog();
                    break;
                case 2:
                    updateDialogMsg();
                    break;
                case 3:
                    addInterstitialViewAdmobFirst();
                    break;
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Relies on onCreate having already assigned the static session; paired with close in
        // onPause.
        kinsightSession.open();
    }

    @Override
    public void onPause() {

        kinsightSession.close();

        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Returning focus (for example after a dialog or another activity) re-enables clicks on
        // each page that has been built.
        if (hasFocus) {
            if (mMainmenu != null) {
                mMainmenu.clickAble = true;
            }
            if (mMainProcess != null) {
                mMainProcess.clickAble = true;
            }
            if (mMore != null) {
                mMore.clickAble = true;
            }
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runtime permission checks only apply from API 23; older versions grant them at install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String msg = "";
            final List<String> permissions = new ArrayList<String>();

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add( Manifest.permission.WRITE_EXTERNAL_STORAGE);

                // The rationale is true only after the user has already denied the permission, so
                // the explaining text is added just in that case.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    msg += "사진 저장을 위해 파일 접근 권한이 필요합니다.";
                }
            }

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                permissions.add( Manifest.permission.CAMERA);

                if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.CAMERA)) {
                    if(msg.length()>0){
                        msg += "\n";
                    }

                    msg += "사진 촬영을 위해 카메라 권한이 필요합니다.";
                }
            }

            // When a rationale is needed, the request waits until the user presses OK; otherwise
            // it is sent at once. Either way, setup below continues without waiting for the
            // answer.
            if(permissions.size()>0){
                if(msg.length()>0){
                    new AlertDialog.Builder(this)
                            .setMessage(msg)
                            .setPositiveButton("확인", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(MainActivity.this,
                                            permissions.toArray(new String[permissions.size()]),
                                            1);
                                }
                            })
                            .show();
                }else{
                    ActivityCompat.requestPermissions(this,
                            permissions.toArray(new String[permissions.size()]),
                            1);
                }
            }
        }

        setContentView(R.layout.activity_main);
        AdMixerManager.getInstance().setAdapterDefaultAppCode("cauly", "YOUR_CAULY_APP_CODE");

        // Runs before the pages are built, so strRunablePath is already set by the time any page
        // exists.
        copyffmpeg();

        rlItem = (RelativeLayout) findViewById(R.id.rl_root);
        rlItem.setBackgroundColor(Color.WHITE);

        // The pages are built after rlItem is found, because each one takes that container. Only
        // the main menu loads now, which matches the default inflaterType of 0.
        mMainmenu = new Mainmenu(getApplication(), rlItem, this);   // 메인메뉴 생성
        mMainmenu.load();       // 메인메뉴 호출

        mMainProcess= new MainProcess(getApplication(), rlItem, this);  // 작업페이지 메뉴 생성
        mMore = new More(getApplication(), rlItem, this);               // 더보기 페이지 메뉴 생성

        RelativeLayout adview = (RelativeLayout) findViewById(R.id.rl_top);
        addAdView(adview, true);

        final View activityRootView = findViewById(R.id.rl_root);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // 키보드가 올라와 있으면 광고 숨김
                if (activityRootView.getRootView().getHeight() - activityRootView.getHeight() > 100) {
                    adHide();
                } else {
                    adShow();
                }
            }
        });

        mAdmobInterstitialAd = new InterstitialAd(this);
        mAdmobInterstitialAd.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID");
        // The first ad is requested here. The listener below requests a new one after a failed
        // load and after each close, so one stays ready for the handler.
        mAdmobInterstitialAd.loadAd(new AdRequest.Builder().build());
        mAdmobInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                mAdmobInterstitialAd.loadAd(new AdRequest.Builder().build());
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdClosed() {
                mAdmobInterstitialAd.loadAd(new AdRequest.Builder().build());

                // Only a close that replaced a result-page opening continues to that page. Ads
                // shown by addInterstitialViewAdmobFirst leave isNextStep false.
                if (isNextStep){
                    isNextStep = false;
                    resultActivityCall();
                }
            }
        });

        kinsightSession = new KinsightSession(this.getApplicationContext());
        kinsightSession.open();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { // 뒤로가기 버튼 핸들링
        // Back always consumes the key. From any other page it returns to the main menu; on the
        // main menu it only shows mCloseAd when one exists.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            if(inflaterType != 0){
                changeInflater(0, null);
            }else{
                if(mCloseAd != null){
                    mCloseAd.show(this);
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void copyffmpeg() {     // Ffmpeg 모듈 카피
        InputStream src =getResources().openRawResource(R.raw.ffmpeg_v7a);
        try {
            File fileFfmpeg = getFileStreamPath("ffmpeg_v7a");

            // Copies only when the file is missing or empty, so later launches reuse the existing
            // binary.
            if(!fileFfmpeg.exists() || fileFfmpeg.length() <= 0){
                Log.i("PATH", "copy ffmpeg_v7a");

                // The whole raw resource is read into one buffer sized by available(), then
                // written out in a single call.
                byte[] buffer = new byte[src.available()];
                new DataInputStream(src).readFully(buffer);
                src.close();

                FileOutputStream fos = openFileOutput("ffmpeg_v7a", MODE_PRIVATE);
                try {
                    fos.write(buffer);
                } finally {
                    fos.close();
                }

                // The copied file must be marked executable so it can be run as a process.
                fileFfmpeg.setExecutable(true);
            }

            // This is set even when the copy is skipped. If an IOException is thrown, it stays ""
            // and a partial copy is removed, so the next launch copies again.
            strRunablePath = fileFfmpeg.getAbsolutePath();
            Log.e("FFMPEG ##### PATH", strRunablePath);
        } catch (IOException e) {
            e.printStackTrace();
            // Any I/O failure deletes the target file, so the length check above triggers a fresh
            // copy on the next launch.
            getFileStreamPath("ffmpeg_v7a").delete();
        } finally {
            try {
                src.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Message text shared with the handler; it is read by both the error dialog and the progress
     * dialog update.
     */
    public String mDialogMsg = "";

    public void setDialogMsg(String msg) {
        mDialogMsg = msg;
    }

    /**
     * Does nothing when no dialog is set or it is already hidden, so it can be called from any
     * handler path.
     */
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public void updateDialogMsg() {
        if (dialog != null && dialog.isShowing()) {
            dialog.setMessage(mDialogMsg);
        }
    }

    /**
     * Reads its extras from the work page's latest output, so that page must have set
     * resultGalleryUri to a non-null value first.
     */
    public void resultActivityCall() {
        dismissDialog();

        Intent result = new Intent(getApplicationContext(), Result.class);   // 결과 페이지 호출 인텐트

        result.putExtra("RESULT_VIDEO", mMainProcess.mIsVideo);
        result.putExtra("RESULT_ISHEIGHT", mMainProcess.mIsHeight);
        result.putExtra("RESULT_PATH_NAME", mMainProcess.outputResultPath);
        result.putExtra("RESULT_URI", mMainProcess.resultGalleryUri.toString());
        startActivity(result);
    }

    public void addInterstitialViewAdmobFirst() {
        if (mAdmobInterstitialAd.isLoaded()) {
            mAdmobInterstitialAd.show();
        } else {
            // Falls back to the base activity's interstitial when no AdMob ad is ready.
            addInterstitialView(true);
        }
    }

    /**
     * Clears the container before loading so only one page is ever attached. The type stays
     * recorded even for values other than 0, 1 and 2, which leave the container empty.
     */
    public void changeInflater(int type, String value) {    // 페이지 전환시
        rlItem.removeAllViews();

        inflaterType = type;
        inflaterValue = value;

        if (type == 0) {
            mMainmenu.load();       // 메인메뉴 호출
        } else if (type == 1) {
            mMainProcess.load(value);
        } else if (type == 2){
            mMore.load();
        }
    }

    public void callMosaicActivity(int viewId){
        Intent intentMosaicProcess = new Intent(getApplicationContext(), MosaicProcess.class);    // 모자이크 인텐트
        intentMosaicProcess.putExtra("TYPE", viewId);
        // The mosaic result comes back through REQUEST_MOSAIC and is stored for later use, not
        // applied to a page at once.
        startActivityForResult(intentMosaicProcess, REQUEST_MOSAIC);
    }

    public void callGallery() { // 갤러리 호출
        Intent intentGallery = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);    // 갤러리 인텐트
        startActivityForResult(intentGallery, RESULT_LOAD_IMAGE);
    }

    public void callGalleryVideo() { // 갤러리 호출
        Intent intent = new Intent();
        intent.setType("video/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Shares the image request code, so picked videos go through the same result branch as
        // picked images.
        startActivityForResult(intent, RESULT_LOAD_IMAGE);
    }

    public void callPicture(boolean isPortrait) {
        Intent intentPicture = new Intent(getApplicationContext(), Takepicaction.class);
        intentPicture.putExtra("isPortrait", isPortrait);
        // Passes the work page's current input image path as the frame for the camera screen.
        intentPicture.putExtra("framePath", mMainProcess.inputImagePath);
        startActivityForResult(intentPicture, TAKE_PICTURE_WITH_CAMERA);
    }

    public void callRecording() {
        Intent intentTakeVideo = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // 600 seconds is the 10-minute limit; quality 1 requests high quality.
        intentTakeVideo.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 600);// 최대 10분, 시간단위 초
        intentTakeVideo.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1); // 최고화질
        startActivityForResult(intentTakeVideo, REQUEST_TAKE_VIDEO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The first three cases act only while the work page is shown, since they hand the media
        // to mMainProcess.
        if (requestCode == RESULT_LOAD_IMAGE && inflaterType == 1 && resultCode == RESULT_OK) {      // 갤러리 설정
            Uri uri = data.getData();
            Log.e("##### onActivityResult URL", uri.getPath());
            mMainProcess.setIvSelectImage(uri, false);
        }else if (requestCode == TAKE_PICTURE_WITH_CAMERA && inflaterType == 1 && resultCode == Activity.RESULT_OK) {      // 사진 촬영 설정
            // Ignores the returned intent and instead points to a fixed file named "photofile" in
            // a folder on external storage, creating the folder if needed.
            File dir = new File(Environment.getExternalStorageDirectory(), "짤방제조기");
            dir.mkdir();
            Uri uri = Uri.fromFile(new File(dir, "photofile"));
            Log.e("##### onActivityResult URL", uri.getPath());
            mMainProcess.setIvSelectImage(uri, true);
        }else if (requestCode == REQUEST_TAKE_VIDEO && inflaterType == 1 && resultCode == Activity.RESULT_OK) {      // 동영상 촬영 설정
            Uri uri = data.getData();
            mMainProcess.setIvSelectImage(uri, true);
        }else if(requestCode == REQUEST_MOSAIC && resultCode == MosaicProcess.USE_MOSAIC) {        // 모자이크 작업 처리
            // Keeps the mosaic URI and raises createMosaic, leaving those fields for other code to
            // pick up; a result without data changes nothing.
            if(data.getData() == null) return;

            createMosaicUri = data.getData();
            createMosaic = true;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items.
        return true;
    }
}
