/*
 * Camera screen that shows a live preview under a frame image, saves one shot as a JPEG on
 * external storage and returns a result code to the caller. onCreate loads the frame named by the
 * "framePath" extra and lays out the toolbar; onResume opens a camera and onPause stops and
 * releases it. The surface callback chooses preview and picture sizes with getBestPreviewSize in
 * surfaceCreated, then applies them and starts the preview in surfaceChanged. The shutter calls
 * takePicture, and photoCallback passes the JPEG bytes to a worker thread that rotates, mirrors
 * for a front camera, writes the file and finishes through takepicSuccess or takepicFail.
 */
package com.welvetor.compose;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welvetor.compose.utils.DecodeUtils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Takepicaction extends BaseActivity implements View.OnClickListener {

    static Bitmap mutableBitmap;
    boolean mInitialize = false;
    /**
     * Shown by photoCallback while a capture is saved; onPictureTake dismisses it on success and
     * takepicFail on failure.
     */
    ProgressDialog dialog;
    /**
     * Created in onCreate on the main thread, so delayed visibility changes and finish calls
     * posted here run on the main thread even when the worker thread posts them.
     */
    Handler mHandler = null;

    private SurfaceView preview = null;
    private SurfaceHolder previewHolder = null;
    private RelativeLayout rlFrame= null;
    private Camera camera = null;
    private ImageView ivBorder = null;
    /**
     * Set only after startPreview in surfaceChanged and cleared by the shutter and onPause;
     * onPause checks it before stopPreview, and a tap on the main view checks it before autofocus.
     */
    private boolean inPreview = false;
    Display display;


    PointF start = new PointF();
    PointF mid = new PointF();
    float oldDist = 1f;

    int screenwdh;
    int screenhgt;
    File imageFile = null;
    File imageFileFolder  = null;
    /**
     * Display size in pixels from onCreate; surfaceCreated passes it to getBestPreviewSize with
     * width and height swapped, because the preview is shown rotated 90 degrees.
     */
    int fullWidth = 0;
    int fullHeight = 0;
    int cropWidth = 0;

    /**
     * Index of the open camera; changeCamera moves to another index and onPictureTake reads it to
     * decide on mirroring.
     */
    int cameraIdx=0;

    /**
     * Written by getBestPreviewSize; if no preview size matches, surfaceChanged finishes the
     * activity with result code -100.
     */
    android.hardware.Camera.Size selectPreViewSize= null;
    android.hardware.Camera.Size selectPicSize= null;

    RelativeLayout rlRootView = null;

    /**
     * Comes from the "isPortrait" extra; it decides frame rotation, toolbar icons and whether the
     * captured bitmap is rotated.
     */
    public boolean bIsPortrait = false;
    /**
     * Shutter gate: a shutter tap or autofocus request clears it, and only myAutoFocusCallback
     * sets it again.
     */
    public boolean bTakePicAble=true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_takepicaction);

        rlFrame =(RelativeLayout)findViewById(R.id.framerl);

        preview = (SurfaceView)findViewById(R.id.surface);
        previewHolder = preview.getHolder();
        previewHolder.addCallback(surfaceCallback);
        // Pre-Honeycomb versions need SURFACE_TYPE_PUSH_BUFFERS for a camera preview surface;
        // later versions ignore it.
        previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        Intent intent = getIntent();
        bIsPortrait = intent.getBooleanExtra("isPortrait", false);
        String imgPath = intent.getStringExtra("framePath");
        ivBorder = (ImageView)findViewById(R.id.frameborder);


        ImageView iv = (ImageView) findViewById(R.id.frameimg);
        // The "framePath" extra must be present, because new File on a null path throws before any
        // decoding.
        Bitmap bitmap = DecodeUtils.decode(this, Uri.fromFile(new File(imgPath)), 960, 960) ;
        if (bIsPortrait)
            iv.setImageBitmap(bitmap);
        else {
            // preScale(1, 1) leaves the matrix unchanged, and setRotate then sets it to a plain
            // 90-degree rotation about the bitmap centre, so the landscape frame lines up with the
            // rotated preview.
            Matrix mat = new Matrix();
            mat.preScale(1, 1);
            mat.setRotate(90, (bitmap.getWidth()/2), (bitmap.getHeight()/2));
            iv.setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, false));
        }

        // Pixel size of the default display in its current orientation; it limits the preview size
        // and scales the preview view in surfaceCreated.
        Display disp = getWindowManager().getDefaultDisplay();
        fullWidth = disp.getWidth();
        fullHeight = disp.getHeight();
        Log.i("display", String.format("%d %d",fullWidth, fullHeight));


        // 하단 메뉴창 세팅.
        findViewById(R.id.tl_toolbar).setLayoutParams(makePositionLayoutLeftBottomFreeSize(640, 138,0,0));
        // 전체 맞춰서 component set.
        findViewById(R.id.camera_cancel).setLayoutParams(makePositionLayoutLeftTopVersion2(88, 89, 431,25));
        // The switch button is placed here but gets a click listener only in cameraOpen, and only
        // when more than one camera exists.
        findViewById(R.id.self_camera).setLayoutParams(makePositionLayoutLeftTopVersion2(88, 89, 126, 25));
        findViewById(R.id.take_camera).setLayoutParams(makePositionLayoutLeftTopVersion2(130, 130, 258, 4));

        // The toolbar icons are loaded only in portrait.
        if (bIsPortrait) {
            Picasso.with(getApplication()).load(R.drawable.toolbar_btn_cancel).into((ImageView)findViewById(R.id.camera_cancel));
            Picasso.with(getApplication()).load(R.drawable.toolbar_btn_switch_camera).into((ImageView)findViewById(R.id.self_camera));
            Picasso.with(getApplication()).load(R.drawable.toolbar_btn_camera).into((ImageView) findViewById(R.id.take_camera));
        }

        findViewById(R.id.take_camera).setOnClickListener(this);
        findViewById(R.id.camera_cancel).setOnClickListener(this);
        // A tap anywhere on the main view asks for autofocus through onClick.
        findViewById(R.id.mainview).setOnClickListener(this);

        mHandler = new Handler();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // View sizes read as zero before layout, so the frame size is logged only once the window
        // has focus.
        if (hasFocus) {
            ImageView iv = (ImageView) findViewById(R.id.frameimg);
            Log.i("FRAMESIZE", String.format("%d %d", iv.getWidth(), iv.getHeight()));
        }

        super.onWindowFocusChanged(hasFocus);
    }


    @Override
    public void onResume() {
    super.onResume();

    cameraOpen();
}

    @Override
    public void onPause() {
        // Preview stops before release, and camera is set to null so the next onResume opens a
        // fresh instance.
        if (inPreview) {
            camera.stopPreview();
        }

        if (camera != null) {
            camera.release();
            camera = null;
        }
        inPreview = false;

        super.onPause();

    }

    private void cameraOpen() {
        Log.i("CAMERA", "OPEN");
        int numberOfCameras = 0;
        // Older versions use the default camera and leave numberOfCameras at 0, so the switch
        // button stays inactive.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
            camera = android.hardware.Camera.open();
        } else {
            numberOfCameras = android.hardware.Camera.getNumberOfCameras();

            if (numberOfCameras > 0) {
                cameraIdx = 0;
                camera = android.hardware.Camera.open(0);
            }
        }

        // With two or more cameras, the switch button's image is cleared and it starts taking
        // clicks.
        if (numberOfCameras > 1) {
            ImageButton btInnerChange = (ImageButton)findViewById(R.id.self_camera);
            btInnerChange.setImageBitmap(null);
            btInnerChange.setOnClickListener(this);
        }

        // When no camera opened, the caller gets result code -100 and the screen closes.
        if (camera == null) {
            setResult(-100, null) ;
            finish();

        }


    }


    private void changeCamera() {
        // Hiding the SurfaceView destroys its surface; showing it again 100 ms later recreates it,
        // so surfaceCreated and surfaceChanged set up and start the newly opened camera.
        preview.setVisibility(View.GONE);
        if (camera != null) {
            Log.i("change", "null");
            camera.stopPreview();
            camera.release();
            camera = null;
        }

        int numberOfCameras = android.hardware.Camera.getNumberOfCameras();
        android.hardware.Camera.CameraInfo cameraInfo = new android.hardware.Camera.CameraInfo();

        // The first index other than cameraIdx that opens wins: with cameras 0 and 1 and cameraIdx
        // 0 it opens 1, and from 1 it opens 0.
        for (int i = 0; i < numberOfCameras; i++) {
            if (i != cameraIdx) {
                try {
                    android.hardware.Camera.getCameraInfo(i, cameraInfo);
                    cameraIdx  = i;
                    camera = android.hardware.Camera.open(i);
                    break;
                } catch (RuntimeException e) {
                    Log.e("Create Camera","Camera failed to open: " + e.getLocalizedMessage());
                }
            }
        }

        // If every other camera failed to open, result code -100 is returned, as in cameraOpen.
        if (camera == null) {
            setResult(-100, null) ;
            finish();
            return;
        }

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                preview.setVisibility(View.VISIBLE);
            }
        }, 100);

    }

    /**
     * The result intent carries no data; the picture exists only as the file onPictureTake wrote.
     */
    private void takepicSuccess() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                Intent resultIntent = new Intent();

                setResult(RESULT_OK, resultIntent);
                finish();
            }
        }, 500);
    }

    /**
     * Returns RESULT_OK with a null intent, unlike takepicSuccess, which passes an empty Intent.
     */
    private void takepicFail() {
        dialog.dismiss();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {

                setResult(RESULT_OK, null);
                finish();
            }
        }, 500);
    }


    SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
        public void surfaceCreated(SurfaceHolder holder) {
            try {
                Log.i("CAMERA", "surfaceCreated!!");
                // A 90-degree display rotation shows landscape sensor frames upright on a portrait
                // screen.
                camera.setDisplayOrientation(90);
                android.hardware.Camera.Parameters parameters = camera.getParameters();

                // The return value is unused; results are read from selectPreViewSize and
                // selectPicSize, and a null preview size throws on the next line, which the
                // Throwable catch turns into a toast.
                getBestPreviewSize(fullHeight, fullWidth, parameters);


                Log.i("preViewSizes", "width : "+selectPreViewSize.width+" height : "+selectPreViewSize.height);
                Log.i("pictureSizes", "width : "+selectPicSize.width+ " height : "+selectPicSize.height);


                // Preview height maps to screen width after rotation: a 1080-wide display with a
                // 1280x720 preview gives ratio 1.5, so the view is 1080 wide and 1920 high.
                float ratio = (float)fullWidth/selectPreViewSize.height;
                ViewGroup.LayoutParams params = preview.getLayoutParams();

                params.height= (int)(selectPreViewSize.width *ratio);
                params.width= (int)(selectPreViewSize.height*ratio);
                preview.setLayoutParams(params);

                rlFrame.setLayoutParams(params);

                // Fits a 640x960 border inside the preview: for 1080x1920, ivRatio is min(1.6875,
                // 2.0) = 1.6875, giving 1080x1620.
                float ivRatio= Math.min((float)params.width/640, (float)params.height/960);
                ViewGroup.LayoutParams lpBorder = ivBorder.getLayoutParams();
                lpBorder.width= (int)(640*ivRatio);
                lpBorder.height= (int)(960*ivRatio);

                ivBorder.setLayoutParams(lpBorder);
                // The surface buffer takes the chosen preview size; the preview itself starts in
                // surfaceChanged.
                previewHolder.setFixedSize(selectPreViewSize.width, selectPreViewSize.height);
                camera.setPreviewDisplay(previewHolder);

            } catch (Throwable t) {
                Log.e("PreviewDemo-surfaceCallback", "Exception in setPreviewDisplay()", t);
                Toast.makeText(Takepicaction.this, t.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        // Runs after surfaceCreated, including after changeCamera recreates the surface, so
        // parameters are set on whichever camera is open.
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            if (selectPreViewSize != null) {
                android.hardware.Camera.Parameters parameters = camera.getParameters();
                parameters.setPreviewSize(selectPreViewSize.width, selectPreViewSize.height);
                parameters.setPictureSize(selectPicSize.width, selectPicSize.height);

                camera.setParameters(parameters);
                camera.startPreview();
                inPreview = true;

            } else {
                setResult(-100, null);
                finish();
            }
        }

        public void surfaceDestroyed(SurfaceHolder holder) {
            // Ignore
        }
    };


    /**
     * Keeps the largest-area preview size that fits width x height and has a picture size of equal
     * aspect ratio; among equal-ratio picture sizes, it prefers the largest below 4.84 times the
     * preview area.
     */
    private android.hardware.Camera.Size getBestPreviewSize(int width, int height, android.hardware.Camera.Parameters parameters)
    {
        // Aspect ratios are floats, so "equal" means differing by less than 0.001.
        float tolerance = 0.001f;
        android.hardware.Camera.Size result = null;
        selectPreViewSize = null;
        // preview ratio of the current result
        float resultRatio = -1;


        for (android.hardware.Camera.Size size : parameters.getSupportedPreviewSizes()) {
            if (size.width <= width && size.height <= height) {
                for (android.hardware.Camera.Size pictureSize: parameters.getSupportedPictureSizes()) {
                    float previewRatio = (float)size.width/size.height;
                    float pictureRatio = (float)pictureSize.width/pictureSize.height;
                    float ratioDiff = pictureRatio - previewRatio;

                    if (Math.abs(ratioDiff) < tolerance) {
                        Log.i("RATIO", "preview : "+previewRatio+" pic : "+pictureRatio+" ratio : "+Math.abs(ratioDiff));
                        Log.i("SIZE", String.format("%d %d, %d %d", size.width, size.height, pictureSize.width, pictureSize.height));

                        if (result == null) {
                            selectPreViewSize = size;
                            selectPicSize = pictureSize;
                            result = size;
                            resultRatio = previewRatio;
                        } else {
                            int lastRes = result.width*result.height;
                            int newRes = size.width*size.height;
                            // A preview no larger than the current one and with the same ratio may
                            // only change the picture size.
                            if (newRes <= lastRes) {
                                if (Math.abs(resultRatio - previewRatio) < tolerance) {
                                    // 2.2 squared is 4.84: for a 1280x720 preview the limit is
                                    // 4,460,544 pixels, so 2560x1440 (3,686,400) replaces
                                    // 4160x2340, and a later 1920x1080 does not replace 2560x1440.
                                    float pixel = selectPreViewSize.width*2.2f*(selectPreViewSize.height*2.2f);
                                    int res = selectPicSize.width*selectPicSize.height;
                                    int newRes2 = pictureSize.width*pictureSize.height;
                                    // prevew 와 비슷한 size 를 가져온다.
                                    if((res > pixel) && (newRes2 < pixel)) {
					                    selectPicSize = pictureSize;
				                    } else if (newRes2 > res && newRes2 < pixel) {
                                        selectPicSize = pictureSize;
                                    }
                                }
                            } else {
                                // A larger preview area replaces both choices, even if its picture
                                // size was chosen earlier for a smaller preview.
                                selectPreViewSize = size;
                                selectPicSize = pictureSize;
                                result = size;
                                resultRatio = previewRatio;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }



    Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // The shutter is re-enabled whether or not focusing succeeded.
            bTakePicAble = true;
        }
    };

    Camera.PictureCallback photoCallback=new Camera.PictureCallback() {
        // Runs on the main thread; the dialog is shown here, and the decode and write happen on a
        // worker thread after a one-second pause.
        public void onPictureTaken(final byte[] data, final Camera camera) {
            dialog = ProgressDialog.show(Takepicaction.this, "",
                    "사진을 저장중 입니다.");

            new Thread() {
                public void run() {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        takepicFail();
                    }

                    onPictureTake(data, camera);
                }
            }.start();
        }
    };



    public void onPictureTake(byte[] data, Camera camera) {

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses 2 bytes per pixel: a 2560x1440 shot takes 7,372,800 bytes instead of
            // 14,745,600 as ARGB_8888.
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            Matrix mat = new Matrix();
            mat.preScale(1, 1);
            // setRotate replaces the identity scale; the later preScale(-1, 1) mirrors
            // front-camera shots in sensor coordinates before this rotation.
            if (bIsPortrait)
                mat.setRotate(90, bitmap.getWidth() / 2, bitmap.getHeight() / 2);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
                android.hardware.Camera.CameraInfo cameraInfo =
                        new android.hardware.Camera.CameraInfo();
                android.hardware.Camera.getCameraInfo(cameraIdx, cameraInfo);
                if(cameraInfo.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    mat.preScale(-1, 1);
                }
            }

            // The output bounds follow the transformed rectangle, so a rotated 2560x1440 shot
            // comes out 1440x2560.
            Bitmap crop = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, false);
            // The baseline density, 160 dpi, keeps the bitmap's pixel size without density scaling.
            crop.setDensity(DisplayMetrics.DENSITY_DEFAULT);

            // mkdir's result is ignored; if the folder cannot be made, the FileOutputStream throws
            // and the catch calls takepicFail.
            imageFileFolder = new File(Environment.getExternalStorageDirectory(), "\uc9e4\ubc29\uc81c\uc870\uae30");
            imageFileFolder.mkdir();
            // The fixed name means each capture overwrites the previous file.
            imageFile = new File(imageFileFolder, "photofile");

            // The finally block closes the stream even if compress or flush throws; JPEG quality
            // 100 is the highest setting.
            FileOutputStream out = new FileOutputStream(imageFile);
            try {
                crop.compress(Bitmap.CompressFormat.JPEG, 100, out);

                out.flush();
            } finally {
                out.close();
            }

            // Both bitmaps are recycled after writing so their pixel memory is freed before the
            // activity finishes.
            crop.recycle();
            bitmap.recycle();

            // 성공하면
            dialog.dismiss();
            takepicSuccess();



        } catch (Exception e) {
            // A failed decode (a null bitmap then throws), a failed write or a camera info error
            // all end in takepicFail.
            e.printStackTrace();
            takepicFail();

        } catch(OutOfMemoryError o) {
            // OutOfMemoryError is an Error, not an Exception, so it needs its own catch to still
            // report failure.
            o.printStackTrace();
            takepicFail();
        }


    }

    /**
     * Writes raw JPEG bytes to photo.jpg at the external storage root, deleting any earlier file
     * first.
     */
    class SavePhotoTask extends AsyncTask<byte[], String, String> {
        @Override
        protected String doInBackground(byte[]... jpeg) {

            File photo = new File(Environment.getExternalStorageDirectory(), "photo.jpg");

            if (photo.exists()) {
                photo.delete();
            }

            try {
                FileOutputStream fos = new FileOutputStream(photo.getPath());

                fos.write(jpeg[0]);
                fos.close();

            } catch (IOException e) {
                Log.e("PictureDemo", "Exception in photoCallback", e);
                takepicFail();
            }

            return (null);
        }
    }

    public String fromInt(int val)
    {
        return String.valueOf(val);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.take_camera) {
            if (bTakePicAble) {
                bTakePicAble = false;
                // takePicture stops the preview, so inPreview is cleared, and the gate blocks a
                // second capture until autofocus re-enables it.
                camera.takePicture(null, null, photoCallback);
                inPreview = false;
            }

        } else if (v.getId() == R.id.self_camera) {
            changeCamera();

        } else if (v.getId() == R.id.camera_cancel) {
            // No result is set, so the caller receives RESULT_CANCELED.
            finish();
        }  else if (v.getId() == R.id.mainview) {
            // Focus needs a running preview, which a capture in progress has stopped.
            if (camera != null && inPreview) {
                // The shutter stays disabled until myAutoFocusCallback reports back.
                bTakePicAble = false;
                camera.autoFocus(myAutoFocusCallback);

            }
        }
    }

    /**
     * Returns true without adding items, so the options menu is empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
