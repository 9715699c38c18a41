/*
 * Builds the page where a photo or video is chosen, a caption is typed and a captioned picture or
 * clip is produced. load inflates a fresh layout, wires the caption to the preview and routes the
 * gallery, camera, orientation and make buttons to MainActivity, so load must run before any other
 * method. The public clickAble flag blocks repeat taps across all buttons. make renders the
 * caption to an overlay PNG, then on a worker thread either composites it over the photo or runs
 * the encoder over the video. It then media-scans the result and reports through
 * mActivity.mHandler.
 */
package com.welvetor.compose.Inflater;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.welvetor.compose.CustomTextView;
import com.welvetor.compose.LinearLayoutThatDetectsSoftKeyboard;
import com.welvetor.compose.MainActivity;
import com.welvetor.compose.R;
import com.welvetor.compose.utils.DecodeUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 작업페이지: 사진 또는 동영상을 고르고 문구를 넣어 짤방을 만든다.
 */
public class MainProcess implements LinearLayoutThatDetectsSoftKeyboard.Listener {
	/**
	 * Matches "Duration: H:M:S" or "time=H:M:S" in encoder output; group 1 tells which, groups 2
	 * to 4 hold hours, minutes and seconds, so "time=00:01:02.50" gives 62.5 seconds.
	 */
	private static final Pattern FFMPEG_TIME = Pattern.compile("(Duration: |time=)(\\d+):(\\d+):(\\d+\\.?\\d*)");

	/**
	 * Each button handler returns early while this is false and clears it before acting; only load
	 * and the orientation handler set it back to true here.
	 */
	public boolean clickAble = true;
	public boolean mIsVideo = false;
	/**
	 * True selects a 640x960 canvas, false 640x426; it sizes the preview, the overlay and the
	 * video scale alike.
	 */
	public boolean mIsHeight = true;
	/**
	 * Rewritten by writeOverlay before each camera shot or make, and passed to the encoder as the
	 * second input.
	 */
	public String inputImagePath;		// 문구 오버레이 PNG
	public String outputResultPath;		// 결과 파일
	public Uri resultGalleryUri;		// 갤러리에 등록된 결과

	private final Context mContext;
	private final RelativeLayout mParent;
	private final MainActivity mActivity;
	/**
	 * Null until something is chosen; make refuses to run while it is null.
	 */
	private Uri mSelectUri = null;
	/**
	 * Held in a field because the scanner client callbacks need the connection to scan and
	 * disconnect.
	 */
	private MediaScannerConnection msConn;

	private RelativeLayout rlPreview;
	private ImageView ivSelect;
	private EditText etCaption;
	private View llButtons;

	/**
	 * The overlay path is fixed in the app's files directory, so each new overlay replaces the
	 * last.
	 */
	public MainProcess(Context context, RelativeLayout parent, MainActivity activity) {
		mContext = context;
		mParent = parent;
		mActivity = activity;
		inputImagePath = new File(context.getFilesDir(), "input.png").getAbsolutePath();
	}

	/**
	 * Only the value "video" selects video mode; anything else, null included, means photo mode.
	 * Orientation and selection are reset on every load.
	 */
	public void load(String value) {
		mIsVideo = "video".equals(value);
		mIsHeight = true;
		mSelectUri = null;

		// Inflated without attaching so the cast gets the inflated root rather than mParent, which
		// inflate returns when it attaches.
		LinearLayoutThatDetectsSoftKeyboard root = (LinearLayoutThatDetectsSoftKeyboard) LayoutInflater.from(mActivity)
				.inflate(R.layout.inflater_mainprocess, mParent, false);
		mParent.addView(root);
		// Lets onSoftKeyboardShown hide the buttons while typing.
		root.setListener(this);

		rlPreview = (RelativeLayout) root.findViewById(R.id.rl_preview);
		ivSelect = (ImageView) root.findViewById(R.id.iv_select);
		llButtons = root.findViewById(R.id.ll_buttons);
		final CustomTextView tvCaption = (CustomTextView) root.findViewById(R.id.tv_caption);
		etCaption = (EditText) root.findViewById(R.id.et_caption);
		// Every edit is mirrored into the preview's caption view, so the preview always matches
		// what writeOverlay will draw.
		etCaption.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				tvCaption.setText(s.toString());
			}
		});
		// Sizes the preview for the default portrait mode before anything is chosen.
		layoutPreview();

		root.findViewById(R.id.btn_gallery).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickAble == false)
					return;
				clickAble = false;
				if (mIsVideo)
					mActivity.callGalleryVideo();
				else
					mActivity.callGallery();
			}
		});
		root.findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickAble == false)
					return;
				clickAble = false;
				// Recording needs no overlay; a photo shot first writes the overlay for the
				// current caption and orientation, then passes the orientation along.
				if (mIsVideo) {
					mActivity.callRecording();
					return;
				}
				try {
					writeOverlay(etCaption.getText().toString());
					mActivity.callPicture(mIsHeight);
				} catch (IOException e) {
					// On a write failure the camera is not called and the error is shown through
					// fail.
					fail("문구 이미지를 만들지 못했습니다.");
				}
			}
		});
		root.findViewById(R.id.btn_orientation).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickAble == false)
					return;
				clickAble = false;
				// This handler finishes synchronously, so it reopens the gate itself.
				mIsHeight = !mIsHeight;
				layoutPreview();
				clickAble = true;
			}
		});
		root.findViewById(R.id.btn_make).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickAble == false)
					return;
				clickAble = false;
				make();
			}
		});

		// 모자이크 결과를 가지고 시작
		if (!mIsVideo && mActivity.createMosaic) {
			// Cleared before use so a later load does not apply the same mosaic again.
			mActivity.createMosaic = false;
			// Passing false lets the mosaic's shape pick the orientation.
			setIvSelectImage(mActivity.createMosaicUri, false);
		}
		clickAble = true;
	}

	/**
	 * Decodes a preview of the chosen item: the first available frame for a video, or a photo
	 * scaled to fit 640x960. A picked 1200x800 photo sets landscape (640x426); taken=true keeps
	 * the current orientation. A null bitmap leaves the orientation as is, but the Uri is still
	 * stored.
	 */
	public void setIvSelectImage(Uri uri, boolean taken) {
		mSelectUri = uri;
		Bitmap bitmap = mIsVideo ? readVideoFrame(uri) : DecodeUtils.decode(mContext, uri, 640, 960);
		ivSelect.setImageBitmap(bitmap);
		// 고른 사진은 그 모양대로 세로/가로를 정한다
		if (!taken && bitmap != null) {
			mIsHeight = bitmap.getHeight() > bitmap.getWidth();
			layoutPreview();
		}
	}

	@Override
	public void onSoftKeyboardShown(boolean isShowing) {
		// Buttons are hidden while the keyboard shows; the check skips redundant visibility
		// changes.
		int visibility = isShowing ? View.GONE : View.VISIBLE;
		if (llButtons.getVisibility() != visibility)
			llButtons.setVisibility(visibility);
	}

	/**
	 * Returns null when the source can't be read; the retriever is released in every case.
	 */
	private Bitmap readVideoFrame(Uri uri) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(mContext, uri);
			return retriever.getFrameAtTime();
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException ignored) {
			}
		}
	}

	/**
	 * Width is always 640; only the height depends on orientation.
	 */
	private int getHeight() {
		return mIsHeight ? 960 : 426;
	}

	private void layoutPreview() {
		rlPreview.setLayoutParams(mActivity.makePositionLayoutLeftTopVersion2(640, getHeight(), 0, 0));
	}

	// 투명 바탕에 문구를 아래쪽 가운데에 테두리와 함께 그려 inputImagePath 에 저장
	private Bitmap writeOverlay(String caption) throws IOException {
		// The overlay matches the preview size, so it lines up pixel for pixel when drawn at 0,0.
		// With two lines, 50 px spacing and height 960, baselines fall at 870 and 920. An empty
		// caption still yields one empty line and a transparent file.
		int w = 640;
		int h = getHeight();
		Bitmap overlay = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(overlay);
		String[] lines = caption.split("\n");
		float lineHeight = MainActivity.sTextPaint.getFontSpacing();
		float y = h - 40 - (lines.length - 1) * lineHeight;
		for (String line : lines) {
			// Each line is centred using the fill paint's width.
			float x = (w - MainActivity.sTextPaint.measureText(line)) / 2;
			// The stroke is drawn first so the fill sits on top of its outline.
			canvas.drawText(line, x, y, MainActivity.sStrokePaint);
			canvas.drawText(line, x, y, MainActivity.sTextPaint);
			y += lineHeight;
		}
		writePng(overlay, new File(inputImagePath));
		return overlay;
	}

	/**
	 * The stream is closed in finally even if compress throws.
	 */
	private static void writePng(Bitmap bitmap, File file) throws IOException {
		FileOutputStream fos = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} finally {
			fos.close();
		}
	}

	/**
	 * Called from both the UI thread and the worker; the message is stored before -1 is posted so
	 * the handler can read it.
	 */
	private void fail(String msg) {
		mActivity.setDialogMsg(msg);
		mActivity.mHandler.sendEmptyMessage(-1);
	}

	private void make() {
		if (mSelectUri == null) {
			fail(mIsVideo ? "동영상을 먼저 선택해 주세요." : "사진을 먼저 선택해 주세요.");
			return;
		}
		mActivity.dialog = ProgressDialog.show(mActivity, "", "만드는 중...");
		// Read here on the UI thread so the worker never touches the EditText.
		final String caption = etCaption.getText().toString();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Bitmap overlay = writeOverlay(caption);
					// A photo reuses the overlay bitmap directly; the encoder reads the overlay
					// from inputImagePath instead.
					File file = mIsVideo ? makeVideo() : makePhoto(overlay);
					outputResultPath = file.getAbsolutePath();
					scan(outputResultPath);
				} catch (Exception e) {
					fail("짤방을 만들지 못했습니다.");
				}
			}
		}).start();
	}

	/**
	 * The name is a two-digit month, day, four-digit year, then two-digit hour, minute and second,
	 * so two results made in the same second share a name. The return value of mkdir is not
	 * checked.
	 */
	private File newResultFile(String ext) {
		File dir = new File(Environment.getExternalStorageDirectory(), "짤방제조기");
		dir.mkdir();
		Calendar cal = Calendar.getInstance();
		String name = String.format(Locale.US, "%02d%02d%d%02d%02d%02d", cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE),
				cal.get(Calendar.YEAR), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
		return new File(dir, name + ext);
	}

	/**
	 * Letterboxes the photo on black at the overlay size. A decoded 640x360 photo on a 640x960
	 * canvas gives r=min(1, 2.67)=1 and the rect (0,300,640,660). The overlay goes on last so the
	 * caption stays on top.
	 */
	private File makePhoto(Bitmap overlay) throws IOException {
		int w = overlay.getWidth();
		int h = overlay.getHeight();
		Bitmap photo = DecodeUtils.decode(mContext, mSelectUri, w, h);
		// A photo that can't be decoded becomes an IOException so make reports the failure.
		if (photo == null)
			throw new IOException("no photo");
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawColor(Color.BLACK);
		float r = Math.min((float) w / photo.getWidth(), (float) h / photo.getHeight());
		int pw = (int) (photo.getWidth() * r);
		int ph = (int) (photo.getHeight() * r);
		canvas.drawBitmap(photo, null, new Rect((w - pw) / 2, (h - ph) / 2, (w + pw) / 2, (h + ph) / 2), null);
		canvas.drawBitmap(overlay, 0, 0, null);
		File file = newResultFile(".png");
		writePng(result, file);
		return file;
	}

	/**
	 * Copies the content Uri to a cache file because the encoder takes a file path.
	 */
	private File makeVideo() throws Exception {
		File video = new File(mContext.getCacheDir(), "input_video");
		InputStream in = mContext.getContentResolver().openInputStream(mSelectUri);
		OutputStream out = new FileOutputStream(video);
		byte[] buffer = new byte[65536];
		int n;
		try {
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
		} finally {
			in.close();
			out.close();
		}

		mActivity.mHandler.sendEmptyMessage(3);		// 전면 광고

		File file = newResultFile(".mp4");
		// Scales the first input to 640 x getHeight(), then lays the PNG input over it at 0,0;
		// "-y" lets the output be overwritten.
		String filter = "[0:v]scale=640:" + getHeight() + "[v];[v][1:v]overlay=0:0";
		Process process = new ProcessBuilder(mActivity.strRunablePath, "-y", "-i", video.getAbsolutePath(),
				"-i", inputImagePath, "-filter_complex", filter, file.getAbsolutePath())
				.redirectErrorStream(true).start();
		mActivity.ffmpegProcess = process;

		// Error output is merged into this stream so the progress lines arrive here. Reading to
		// the end also drains the output while the process runs.
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		double duration = 0;
		String line;
		while ((line = reader.readLine()) != null) {
			Matcher m = FFMPEG_TIME.matcher(line);
			if (!m.find())
				continue;
			// With a duration of 60 and "time=00:00:30.00", progress is 30*100/60 = 50%, capped at
			// 100.
			double seconds = Integer.parseInt(m.group(2)) * 3600 + Integer.parseInt(m.group(3)) * 60
					+ Double.parseDouble(m.group(4));
			if (m.group(1).startsWith("Duration")) {
				duration = seconds;
			} else if (duration > 0) {
				mActivity.setDialogMsg("만드는 중... " + Math.min(100, (int) (seconds * 100 / duration)) + "%");
				mActivity.mHandler.sendEmptyMessage(2);
			}
		}
		// A nonzero exit code becomes an exception, which make turns into fail.
		if (process.waitFor() != 0)
			throw new IOException("ffmpeg failed");
		return file;
	}

	/**
	 * Registers the result with the media store asynchronously. On completion it disconnects and
	 * keeps the gallery Uri, then reports failure when the Uri is null and message 0 otherwise.
	 */
	private void scan(final String path) {
		msConn = new MediaScannerConnection(mContext, new MediaScannerConnection.MediaScannerConnectionClient() {
			@Override
			public void onMediaScannerConnected() {
				// A null MIME type leaves the scanner to infer the type from the file extension.
				msConn.scanFile(path, null);
			}

			@Override
			public void onScanCompleted(String path, Uri uri) {
				msConn.disconnect();
				resultGalleryUri = uri;
				if (uri == null)
					fail("갤러리에 저장하지 못했습니다.");
				else
					mActivity.mHandler.sendEmptyMessage(0);
			}
		});
		msConn.connect();
	}
}
