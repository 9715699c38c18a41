/*
 * Lets the user take a photo or pick one from the gallery, then shows it scaled to fit and pinned
 * top-left under a draggable selection rectangle with two corner handles. On the mosaic button the
 * selected area is either pixelated in 20-pixel blocks or filled black on a worker thread,
 * depending on the TYPE extra. On save the current image is written as a PNG to external storage
 * and scanned into the media store, and its URI is returned to the caller. Worker threads report
 * through mHandler: what -1 is failure, 0 is processing done and 1 is saved. The clickAble flag
 * blocks repeat taps until mHandler or regained focus clears it, and scale converts overlay view
 * coordinates into bitmap pixels.
 */
package com.welvetor.compose;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welvetor.compose.utils.DecodeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

public class MosaicProcess extends Activity implements View.OnTouchListener {
	
	/**
	 * Request codes matched in onActivityResult; USE_MOSAIC is instead the result code this
	 * activity returns to its caller.
	 */
	private static final int RESULT_LOAD_IMAGE = 1001;
	private static final int TAKE_PICTURE_WITH_CAMERA = 1002;
	public final static int USE_MOSAIC = 1003;
	
	/**
	 * Tap gate: each button sets it false before starting work, and mHandler or regained window
	 * focus, such as coming back from the picker or camera, sets it true again.
	 */
	private boolean clickAble = true;
	/**
	 * True only while a decoded image and the selection overlay are shown; the mosaic and save
	 * buttons show an alert instead of working while it is false.
	 */
	private boolean processAble = false;
	/**
	 * Set once the plain camera intent returns no data; every later capture then writes to a fixed
	 * file through EXTRA_OUTPUT.
	 */
	private boolean isRetry = false;
	
	/**
	 * selectImageBitmap is the working image; mosaicImageBitmap holds the copy being edited on a
	 * worker thread until mHandler swaps it in.
	 */
	private Bitmap selectImageBitmap = null;
	private Bitmap mosaicImageBitmap = null;  
	private MediaScannerConnection msConn;
	
	private ImageView iv_lt = null;
	private ImageView iv_rd = null;
	private RelativeLayout rl_selectArea = null;
	private ImageView iv_mosaic = null;
	private ImageView iv_save = null;
	private ImageView iv_info = null;
	private boolean isFirst = true;
	
	/**
	 * sw and sh are the screen size in pixels, cw and ch the displayed image size; the old* fields
	 * keep view bounds and the raw touch point from ACTION_DOWN so moves are applied as offsets
	 * from them.
	 */
	private int sw;	
	private int sh;
	private int cw;
	private int ch;
	private int oldx;
	private int oldy;
	private int oldw;
	private int oldh;
	private int oldPx;
	private int oldPy;
	/**
	 * Side of the square corner handles; handles are centred on the selection's corners, so they
	 * are offset by half of this.
	 */
	private int cropSize = 60;
	/**
	 * View pixels per bitmap pixel, set in setLoadImage and used to map the selection back onto
	 * the bitmap.
	 */
	public float scale;
	
	private Uri selectImageUri;
	private Uri outputFileUri = null;
	public ProgressDialog dialog;
	
	private int mosaictype;  // 1 : 모자이크,  2 : 프라이빗
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    if(hasFocus)
	    	clickAble = true;
	    super.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mosaic_process);
		
		Intent intent = getIntent();
		// With no TYPE extra the type is 1; the value also selects the drawables named
		// text_mosaic_<type> and btn_mosaic_<type>.
		mosaictype = intent.getIntExtra("TYPE", 1);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		sw = dm.widthPixels;
		sh = dm.heightPixels;
		
		iv_lt = (ImageView)findViewById(R.id.iv_lt);
		iv_lt.setVisibility(View.INVISIBLE);
		iv_lt.setOnTouchListener(this);
		
		iv_rd = (ImageView)findViewById(R.id.iv_rd);
		iv_rd.setVisibility(View.INVISIBLE);
		iv_rd.setOnTouchListener(this);
		
		rl_selectArea = (RelativeLayout)findViewById(R.id.rl_selectarea);
		rl_selectArea.setVisibility(View.INVISIBLE);
		rl_selectArea.setOnTouchListener(this);
		
		iv_info = (ImageView)findViewById(R.id.iv_info);
		isFirst = true;
		
		ImageView iv_title = (ImageView)findViewById(R.id.iv_title);
		String titlename = String.format("%s_mosaic_%d","text", mosaictype);
		int titleid = getResources().getIdentifier(titlename, "drawable", getPackageName());
		iv_title.setImageResource(titleid);
		
		findViewById(R.id.iv_takepic).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(clickAble == false)
					return;
				clickAble = false;

				// After one failed plain capture, every later tap goes straight to the file-based
				// capture.
				if(isRetry)
					takePicRetry();
				else
					takePic();
			}
		});

		findViewById(R.id.iv_loadpic).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(clickAble == false)
					return;
				clickAble = false;
				
				Intent i = new Intent(
						Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

				startActivityForResult(i, RESULT_LOAD_IMAGE);
			}
		});
		
		iv_save = (ImageView)findViewById(R.id.iv_save);
		iv_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// processAble is checked before clickAble, and this path does not clear clickAble,
				// so the button stays usable after the alert.
				if(processAble == false) {
					AlertDialog.Builder builder = new AlertDialog.Builder(MosaicProcess.this);
					builder.setMessage("지정된 이미지가 없습니다.").setPositiveButton("확인", null).show();
					return;
				}

				if(clickAble == false)
					return;
				clickAble = false;
				
				saveProcess();
			}
		});
		
		iv_mosaic = (ImageView)findViewById(R.id.iv_mosaic);
		String btnname = String.format("%s_mosaic_%d","btn", mosaictype);
		int btnid = getResources().getIdentifier(btnname, "drawable", getPackageName());
		
		iv_mosaic.setImageResource(btnid);
		iv_mosaic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(processAble == false) {
					AlertDialog.Builder builder = new AlertDialog.Builder(MosaicProcess.this);
					builder.setMessage("지정된 이미지가 없습니다.").setPositiveButton("확인", null).show();
					return;
				}

				if(clickAble == false)
					return;
				clickAble = false;
				
				// Any type other than 1 uses the black fill.
				if(mosaictype == 1)
					runMosaic();
				else
					runPrivate();
			}
		});
	}
	
	protected void takePic() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		startActivityForResult(intent, TAKE_PICTURE_WITH_CAMERA);
	}
	
	protected void takePicRetry() {
		// The URI is set before capture because the camera result carries no data in this mode;
		// onActivityResult decodes this file directly when isRetry is true.
		selectImageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory() + "/temp.jpg"));
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_SCREEN_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, selectImageUri);
	    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
	    startActivityForResult(intent, TAKE_PICTURE_WITH_CAMERA);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled results match no branch; clickAble is then restored by onWindowFocusChanged
		// when focus returns.
		if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK) {
			selectImageUri = data.getData();
			setLoadImage(true);
		} else if (requestCode == TAKE_PICTURE_WITH_CAMERA && resultCode == RESULT_OK) {
			if(isRetry == true) {
				setLoadImage(true);
			} else {
				// A camera app that returns no URI gets one retry: isRetry is set and, once the
				// user confirms, takePicRetry captures into temp.jpg.
				if(data.getData() == null) {
					if (isRetry == false) {
						isRetry = true;
						AlertDialog.Builder builder = new AlertDialog.Builder(MosaicProcess.this);
						builder.setMessage("사진 정보를 가져오는데 실패 하였습니다.\n다른 방식으로 시도해 봅니다.").setPositiveButton("확인", new DialogInterface.OnClickListener() {
		                	public void onClick(DialogInterface dialog, int whichButton) {
		                		takePicRetry();
		                	}
		                }).show();
					}
				} else {
					selectImageUri = data.getData();
					setLoadImage(true);
				}
			}
		}
	}

	/**
	 * With flag true it decodes selectImageUri through DecodeUtils with 960 and 640 as limits; a
	 * null bitmap hides the save button and the selection overlay.
	 */
	private void setLoadImage(boolean flag) {
		if (flag) {
			selectImageBitmap = DecodeUtils.decode(MosaicProcess.this, selectImageUri, 960, 640);
		}

		if (selectImageBitmap != null) {
			findViewById(R.id.iv_save).setVisibility(View.VISIBLE);
			
			ImageView view = (ImageView) findViewById(R.id.iv_bg);
			view.setImageBitmap(selectImageBitmap);

			int w = selectImageBitmap.getWidth();
			int h = selectImageBitmap.getHeight();
			// Fits the whole image on screen while keeping its aspect ratio. For example, on a
			// 1080×1920 screen a 960×640 image gives scale = 1080/960 = 1.125, so cw = 1080 and
			// ch = 720.
			if ((float) sw / sh > (float) w / h) {// 높이에 맞춤
				scale = (float) sh / h;
			} else {// 폭에 맞춤
				scale = (float) sw / w;
			}

			cw = (int) (w * scale);
			ch = (int) (h * scale);
			
			view.setLayoutParams(lefttopcontentfit(cw,ch));
			// The first selection spans the middle third across and is 100 px tall, centred
			// vertically; with cw 1080 and ch 720 it is x 360, y 310, 360 wide, with handles
			// placed at (330,280) and (690,380).
			int x = cw / 3; 
			int y = (ch/2)-50;
			int iw = cw / 3;
			int ih = 100;

			rl_selectArea.setLayoutParams(ltwh(x, y, iw, ih));
			iv_lt.setLayoutParams(ltwh(x - cropSize / 2, y - cropSize / 2, cropSize, cropSize));
			iv_rd.setLayoutParams(ltwh(x + iw - cropSize / 2, y + ih - cropSize / 2, cropSize, cropSize));

			selectAreaShow();
		} else {
			findViewById(R.id.iv_save).setVisibility(View.INVISIBLE);

			selectAreaHide();
		}
	}
	
	private void runPrivate() {
		dialog = ProgressDialog.show(this, "", "처리중...");
		new Thread(new Runnable() {
			public void run() {

				// Works on a mutable ARGB_8888 copy, because setPixel needs a mutable bitmap; the
				// shown image is left alone until mHandler swaps it in.
				mosaicImageBitmap = selectImageBitmap.copy(Bitmap.Config.ARGB_8888, true);

				int x = rl_selectArea.getLeft();
				int y = rl_selectArea.getTop();
				int w = rl_selectArea.getWidth();
				int h = rl_selectArea.getHeight();
				
				// Dividing by scale turns view pixels into bitmap pixels; with scale 1.125 a left
				// edge of 360 becomes 320.
				int sx = (int)(x / scale);
				int sy = (int)(y / scale);
				int ew = (int)(w / scale);
				int eh = (int)(h / scale);
				
				for (int px = sx; px < sx+ew; px++) {
					for (int py = sy; py < sy+eh; py++) {
						mosaicImageBitmap.setPixel(px, py, Color.BLACK);
					}
				}

				mHandler.sendEmptyMessage(0);
			}
		}).start();
	}

	/**
	 * Averages the selected area in 20-pixel blocks of the bitmap. The overlay's view coordinates
	 * are divided by scale to reach bitmap pixels, which holds because iv_bg is sized to exactly
	 * cw×ch at the top-left.
	 */
	private void runMosaic() {
		dialog = ProgressDialog.show(this, "", "처리중...");
		new Thread(new Runnable() {
			public void run() {

				mosaicImageBitmap = selectImageBitmap.copy(Bitmap.Config.ARGB_8888, true);
				
				int sx = rl_selectArea.getLeft();
				int sy = rl_selectArea.getTop();
				int sw = rl_selectArea.getWidth();
				int sh = rl_selectArea.getHeight();
				
				int x = (int)(sx / scale);
				int y = (int)(sy / scale);
				int w = (int)(sw / scale);
				int h = (int)(sh / scale);

				int size = 20;

				// A partial block at the end is counted as an extra block; a width of 90 gives
				// xcount 4, with the fourth block 10 pixels wide.
				int xcount = w / size;
				boolean xjudge = false;
				if (w % size != 0) {
					xcount += 1;
					xjudge = true;
				}

				int ycount = h / size;
				boolean yjudge = false;
				if (h % size != 0) {
					ycount += 1;
					yjudge = true;
				}

				for (int j = 0; j < ycount; j++) {
					for (int i = 0; i < xcount; i++) {
						int r = 0;
						int g = 0;
						int b = 0;
						int px, py;

						// Every block is 20 pixels on a side except the last one in a row or
						// column when the area does not divide evenly.
						int ux = (xjudge && (xcount - 1 == i)) ? w % size : size;
						int uy = (yjudge && (ycount - 1 == j)) ? h % size : size;
						int count = 0;
						// The first pass sums each channel over the block's ux × uy pixels; alpha
						// is not summed, so Color.rgb makes the averaged block opaque.
						for (int uxi = 0; uxi < ux; uxi++) {
							px = size * i + x + uxi;
							py = size * j + y;
							for (int uyi = 0; uyi < uy; uyi++) {
								count++;
								int color = mosaicImageBitmap.getPixel(px, py + uyi);
								r += Color.red(color);
								g += Color.green(color);
								b += Color.blue(color);
							}
						}

						// The second pass paints the block's integer average colour into each of
						// its pixels.
						for (int uxi = 0; uxi < ux; uxi++) {
							px = size * i + x + uxi;
							py = size * j + y;
							for (int uyi = 0; uyi < uy; uyi++) {
								mosaicImageBitmap.setPixel(px, py + uyi, Color.rgb(r / count, g / count, b / count));
							}
						}
					}
				}
				
				mHandler.sendEmptyMessage(0);
			}
		}).start();
	}

	private void saveProcess() {
		dialog = ProgressDialog.show(this, "", "저장중...");
		new Thread(new Runnable() {
			public void run() {
				
				File rootDir = Environment.getExternalStorageDirectory();
				// mkdir's result is not checked; a directory that already exists is simply reused.
				File dir = new File(rootDir,"짤방제조기");
				dir.mkdir();
				
				Calendar cal = Calendar.getInstance();
				StringBuilder builder = new StringBuilder("");
				// Calendar.MONTH is zero-based, so one is added. Every field but the year is
				// zero-padded to two digits, so saves in different seconds never share a name.
				builder.append(fromInt(cal.get(Calendar.MONTH) + 1));
				builder.append(fromInt(cal.get(Calendar.DATE)));
				builder.append(fromInt(cal.get(Calendar.YEAR)));
				builder.append(fromInt(cal.get(Calendar.HOUR_OF_DAY)));
				builder.append(fromInt(cal.get(Calendar.MINUTE)));
				builder.append(fromInt(cal.get(Calendar.SECOND)));
				
				// The name follows month, day, year, hour, minute and second, with each field but
				// the year two digits wide.
				File file = new File(dir, builder.toString() + ".png");
				
				try {
					FileOutputStream fos = new FileOutputStream(file);
					try {
						// selectImageBitmap is saved; after a processing run it already holds the
						// processed image, because mHandler swaps it in.
						selectImageBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
						fos.flush();
					} finally {
						fos.close();
					}
					
					// scanPhoto sends the result to mHandler; any exception while writing reports
					// what -1 instead.
					scanPhoto(file.toString());

				} catch (Exception e) {
					mHandler.sendEmptyMessage(-1);
				}
			}
		}).start();
	}
	
	public void scanPhoto(final String imageFileName) {
		File file = new File(imageFileName);
		
		// A missing file or one of 10 bytes or less counts as a failed save.
		if (file.exists() && file.length() > 10) {
			// The scan is started only once the connection is up; on completion it disconnects and
			// keeps the URI for the what 1 case.
			msConn = new MediaScannerConnection(this, new MediaScannerConnection.MediaScannerConnectionClient() {
						public void onMediaScannerConnected() {
							msConn.scanFile(imageFileName, null);
						}
						public void onScanCompleted(String path, Uri uri) {
							msConn.disconnect();
							outputFileUri = uri;
							if(uri == null)
								mHandler.sendEmptyMessage(-1);
							else
								mHandler.sendEmptyMessage(1);
						}
					});
			msConn.connect();
		} else {
			mHandler.sendEmptyMessage(-1);
		}
	}
	
	/**
	 * Pads values below 10 with a leading zero: 7 gives "07", while 12 and four-digit years are
	 * unchanged.
	 */
	public String fromInt(int input) {
		return (input < 10 ? "0" : "") + input;
	}
	
	/**
	 * Created with the activity on the main thread, so handleMessage runs on the UI thread. Every
	 * message dismisses the progress dialog and re-enables taps before its what value is handled.
	 */
	public final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {

			dialog.dismiss();
			clickAble = true;
			
			switch (msg.what) {
			case -1: {
				AlertDialog.Builder builder = new AlertDialog.Builder(MosaicProcess.this);
				builder.setMessage("사진 저장에 실패 하였습니다.").setPositiveButton("확인", null).show();
				break;
			}
			case 0: {

				if (mosaicImageBitmap != null) {
					ImageView view = (ImageView) findViewById(R.id.iv_bg);
					view.setImageBitmap(mosaicImageBitmap);

					// The old bitmap is recycled only after the view shows the new one, so a
					// single working bitmap remains.
					selectImageBitmap.recycle();
					selectImageBitmap = mosaicImageBitmap;
					mosaicImageBitmap = null;

				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(MosaicProcess.this);
					builder.setMessage("모자이크에 실패 하였습니다.").setPositiveButton("확인", null).show();
				}
				break;
			}
			case 1: {
				Utils.Toast("갤러리에 저장되었습니다.");
				
				// Returns the media store URI of the saved file to the calling activity.
				Intent intent = new Intent();
				intent.setData(outputFileUri);
				setResult(USE_MOSAIC, intent);
				finish();
				break;
			}
			}
		}
	};
	
	private void selectAreaHide() {
		processAble = false;
		iv_lt.setVisibility(View.INVISIBLE);
		iv_rd.setVisibility(View.INVISIBLE);
		rl_selectArea.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * processAble follows overlay visibility; selectAreaHide clears it the same way.
	 */
	private void selectAreaShow() {
		processAble = true;
		iv_lt.setVisibility(View.VISIBLE);
		iv_rd.setVisibility(View.VISIBLE);
		rl_selectArea.setVisibility(View.VISIBLE);
		
		// The hint image is shown for two seconds, and only for the first image loaded.
		if(isFirst) {
			isFirst = false;
			iv_info.setVisibility(View.VISIBLE);
			iv_info.postDelayed(new Runnable() {
				@Override
				public void run() {
					iv_info.setVisibility(View.INVISIBLE);
				}
			}, 2000);
		}
	}
	
	/**
	 * The top-left handle's centre becomes the selection's top-left, while right and bottom stay
	 * at the other handle's centre; a handle at (330,280) of size 60 puts the corner at (360,310).
	 */
	private void selectAreaRefreshFromLT(int x, int y, int w, int h) {
		int nx = x + w / 2;
		int ny = y + h / 2;
		int right = iv_rd.getLeft() + iv_rd.getWidth() / 2;
		int bottom = iv_rd.getTop() + iv_rd.getHeight() / 2;
		rl_selectArea.setLayoutParams(ltwh(nx, ny, right - nx, bottom - ny));
	}
	
	private void selectAreaRefreshFromRD(int x, int y, int w, int h) {
		int left = iv_lt.getLeft() + iv_lt.getWidth() / 2;
		int top = iv_lt.getTop() + iv_lt.getHeight() / 2;
		int right = x + w / 2;
		int bottom = y + h / 2;
		rl_selectArea.setLayoutParams(ltwh(left, top, right - left, bottom - top));
	}
	
	/**
	 * Moving the whole area moves both handles so they stay centred on its corners; its size is
	 * unchanged.
	 */
	private void selectAreaRefreshFromArea(int x, int y, int w, int h) {
		iv_lt.setLayoutParams(ltwh(x - cropSize / 2, y - cropSize / 2, cropSize, cropSize));
		iv_rd.setLayoutParams(ltwh(x + w - cropSize / 2, y + h - cropSize / 2, cropSize, cropSize));
	}
	
	/**
	 * The image view gets exactly cw×ch at the origin, so overlay positions map onto bitmap pixels
	 * by scale alone.
	 */
	private RelativeLayout.LayoutParams lefttopcontentfit(int w, int h) {
		RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(w,h);
		relParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		relParams.leftMargin = 0;
		relParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		relParams.topMargin = 0;
		return relParams;
	}

	private RelativeLayout.LayoutParams ltwh(int x, int y, int w, int h) {
		RelativeLayout.LayoutParams relParams = new RelativeLayout.LayoutParams(w,h);
		relParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		relParams.leftMargin = x;
		relParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		relParams.topMargin = y;
		return relParams;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items.
		return true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			// Raw screen coordinates are used because the touched view itself moves, which would
			// shift view-relative coordinates during the drag.
			oldPx = (int) event.getRawX();
			oldPy = (int) event.getRawY();

			oldx = v.getLeft();
			oldy = v.getTop();
			oldw = v.getWidth();
			oldh = v.getHeight();
			break;
		}
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP: {
			int morex = (int) (event.getRawX() - oldPx);
			int morey = (int) (event.getRawY() - oldPy);

			int nx = oldx + morex;
			int ny = oldy + morey;
			int nw = oldw;
			int nh = oldh;

			// A move that would push the view outside the cw×ch image is dropped, leaving the view
			// at its last accepted position.
			if (nx < 0)
				return true;
			if (ny < 0)
				return true;
			if (nx + nw > cw)
				return true;
			if (ny + nh > ch)
				return true;

			if (v == iv_lt) {
				// The handles may not cross: the top-left handle's left and top never pass the
				// other handle's.
				if (nx > iv_rd.getLeft())
					return true;
				if (ny > iv_rd.getTop())
					return true;
				selectAreaRefreshFromLT(nx, ny, nw, nh);
			} else if (v == iv_rd) {
				if (nx < iv_lt.getLeft())
					return true;
				if (ny < iv_lt.getTop())
					return true;
				selectAreaRefreshFromRD(nx, ny, nw, nh);
			} else if (v == rl_selectArea) {
				selectAreaRefreshFromArea(nx, ny, nw, nh);
			}
			// The touched view moves last; ACTION_UP is applied like a move.
			v.setLayoutParams(ltwh(nx, ny, nw, nh));
			break;
		}
		}
		// Consuming every event, including ACTION_DOWN, keeps the later move and up events coming
		// to this listener.
		return true;
	}
}
