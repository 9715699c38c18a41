/*
 * Shows a finished piece of content, either a video played through MoviePlayer or an image loaded
 * with Picasso, chosen by intent extras. onCreate reads the path, video flag, share URI and
 * orientation flag, sizes the surface, wires the play, pause and share buttons, and shows a
 * saved-to-gallery toast. Video playback is delayed 500 ms, because MoviePlayer refuses to play
 * before its surface is created. Sharing pauses playback and hands the URI to a chooser. upload
 * streams the file on a worker thread and reports back through mHandler, which dismisses the
 * progress dialog. onDestroy releases the player.
 */
package com.welvetor.compose;

import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Result extends BaseActivity {

	public boolean contentIsVideo;
	public String  contentPath;
	public Uri     contentUri;
	/**
	 * Set true in onCreate and again whenever the window regains focus.
	 */
	public boolean clickable;
	public boolean uploadAble = true;

	/**
	 * Created only for video content, in addVideoContent, and released in onDestroy.
	 */
	MoviePlayer mMoviePlayer = null;
	SurfaceView msvMovie = null;

	ImageView ivPlay = null;
	ImageView ivPause = null;

	public ProgressDialog dialog;

	/**
	 * Runs on the UI thread. The upload worker sends message 0, or 1 when the upload failed, here
	 * so the progress dialog is dismissed on the UI thread. dialog must already be set by upload.
	 */
	public final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dialog.dismiss();
			switch(msg.what) {
			case 0:
				break;
			case 1:
				Utils.Toast("업로드에 실패했습니다.");
				break;
			}
		}
	};

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			clickable = true;
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_result);

		clickable = true;

		Intent intent       = getIntent();
		contentPath         = intent.getStringExtra("RESULT_PATH_NAME");
		contentIsVideo      = intent.getBooleanExtra("RESULT_VIDEO", false);
		// RESULT_URI is expected to be present: its value goes straight to Uri.parse and is later
		// sent as the shared stream.
		contentUri          = Uri.parse(intent.getStringExtra("RESULT_URI"));
		boolean isHeight    = intent.getBooleanExtra("RESULT_ISHEIGHT", false);

		msvMovie     = (SurfaceView) findViewById(R.id.movie);
		// Portrait content gets a 640 by 960 surface and landscape content 640 by 426, through the
		// BaseActivity layout helper.
		if(isHeight)
			msvMovie.setLayoutParams(makeWidthHeightAndCenterParam(640, 960));
		else
			msvMovie.setLayoutParams(makeWidthHeightAndCenterParam(640, 426));
		ImageView ivBg = (ImageView) findViewById(R.id.iv_bg);

		// PLAYER BUTTONS
		ivPlay  = (ImageView) findViewById(R.id.btn_play);
		ivPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mMoviePlayer exists only for video content, and only then are these buttons made
				// visible.
				mMoviePlayer.resume();
			}
		});
		ivPause = (ImageView) findViewById(R.id.btn_pause);
		ivPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mMoviePlayer.pause();
			}
		});
				
		ImageView ivUpload = (ImageView)findViewById(R.id.btn_upload);
		// Hidden in both branches; nothing here makes it visible again.
		ivUpload.setVisibility(View.INVISIBLE);

		// 컨텐츠
		if ( contentIsVideo ) {
			ivPlay.setVisibility(View.VISIBLE);
			ivPause.setVisibility(View.VISIBLE);
			msvMovie.setVisibility(View.VISIBLE);
			ivBg.setVisibility(View.INVISIBLE);
			addVideoContent();
		} else {
			ivPlay.setVisibility(View.INVISIBLE);
			ivPause.setVisibility(View.INVISIBLE);
			msvMovie.setVisibility(View.INVISIBLE);
			ivBg.setVisibility(View.VISIBLE);
			Log.e("##### contentPath #####", contentPath);
			// Picasso loads the file off the UI thread and sets it into the background view when
			// done.
			Picasso.with(getApplication()).load( new File(contentPath) ).into(ivBg);
		}

		// 다른앱으로 컨텐츠 보내어 소셜활동
		ImageView ivShare = (ImageView) findViewById(R.id.btn_share);
		ivShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				shareContent();
			}
		});

		// Shown on every onCreate, including when the activity is recreated.
		Utils.Toast("갤러리에 저장되었습니다.");
	}

	/**
	 * The player is built once and reused. Its completion and error listeners do nothing;
	 * returning false from onError lets MediaPlayer call the empty completion listener.
	 */
	public void addVideoContent() {
		if (mMoviePlayer == null)
			mMoviePlayer = new MoviePlayer(getApplication(), msvMovie);

		mMoviePlayer
			.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
				}
			});

		mMoviePlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				return false;
			}
		});

		// 서피스 생성 후 재생되도록 지연
		Handler handler = new Handler();
		// If the surface still does not exist after 500 ms, play returns false and nothing
		// retries.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				mMoviePlayer.play(contentPath);
			}
		}, 500);

	}

	// 다른 앱 설치 여부 확인
	private boolean isOtherAppInstall(String packageName) { 
		return Utils.getInstalledPackageNames(getApplication()).contains(packageName); 
	}

	// 그외 다른 앱으로 컨텐츠 선물하기
	public void shareContent() {
		// Pauses first so the video is not left running behind the chooser.
		if( mMoviePlayer != null ) mMoviePlayer.pause();
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.putExtra(Intent.EXTRA_STREAM  , contentUri);
		// Videos are offered under any video subtype, and images always as PNG.
		if ( contentIsVideo ) sharingIntent.setType("video/*");
		else 				  sharingIntent.setType("image/png");
		startActivity(Intent.createChooser(sharingIntent, "공유하기"));
	}
	
	
	/**
	 * Sends a multipart POST on a worker thread. mHandler is signalled at the end even after an
	 * error, so the dialog is always dismissed, and an error is told to the user.
	 */
	public void upload() {
		// The dialog is assigned before the worker starts, so it is set by the time mHandler
		// dismisses it.
		dialog = ProgressDialog.show(this, "", "업로드 중...");
		Thread thread = new Thread(new Runnable() {
			public void run() {
				String upLoadServerUri = "http://upload.example/imageboard/uploadFile";
				final String fileName    = contentPath;
				String lineEnd           = "\r\n";
				String twoHyphens        =  "--";
				// The body is "--*****", CRLF, the Content-Disposition line naming field userfile
				// with the full path as filename, a blank line, the file bytes, then CRLF and the
				// closing "--*****--" CRLF.
				String boundary          = "*****";

				int bytesRead, bytesAvailable, bufferSize;
				byte[] buffer;
				int maxBufferSize 		 = 1 * 1000;

				HttpURLConnection conn = null;
				FileInputStream fileInputStream = null;
				DataOutputStream outputStream = null;
				boolean failed = false;

				try { 

					Log.i("UPLOADER", fileName);
					Log.e("UPLOADER", "Inside second Method");
					fileInputStream = new FileInputStream( new File(fileName) );
					URL url = new URL(upLoadServerUri);
					conn = (HttpURLConnection) url.openConnection();
					conn.setDoInput(true);
					conn.setDoOutput(true);
					conn.setUseCaches(false);
					conn.setRequestMethod("POST");
					// Sends the body in chunks instead of holding all of it in memory first.
					conn.setChunkedStreamingMode(maxBufferSize);
					conn.setRequestProperty("Connection", "Keep-Alive");

					conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);

					outputStream = new DataOutputStream( conn.getOutputStream() );
					outputStream.writeBytes(twoHyphens + boundary + lineEnd); 

					String connstr = "Content-Disposition: form-data; name=userfile;filename=" + fileName + lineEnd;

					outputStream.writeBytes(connstr); 
					outputStream.writeBytes(lineEnd);

					Log.e("UPLOADER", "Headers are written");

					bytesAvailable = fileInputStream.available(); 

					// Every read asks for whatever available() reports, capped at maxBufferSize,
					// 1000 bytes.
					bufferSize     = Math.min(bytesAvailable, maxBufferSize);
					buffer         = new byte[bufferSize];

					bytesRead      = fileInputStream.read(buffer, 0, bufferSize);  

					// The loop stops when a read returns 0 or -1. If available() reports the
					// remaining bytes, a 2500-byte file is sent as 1000, 1000 and 500 bytes, then
					// available() gives 0, a zero-length read returns 0, and the loop ends.
					while (bytesRead > 0) {

						outputStream.write(buffer, 0, bufferSize);
						bytesAvailable = fileInputStream.available();
						bufferSize     = Math.min(bytesAvailable, maxBufferSize);
						bytesRead      = fileInputStream.read(buffer, 0, bufferSize);   
					}

					outputStream.writeBytes(lineEnd);
					// The closing boundary adds the trailing two hyphens that end the multipart
					// body.
					outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

					Log.e("UPLOADER", "File is written");
					fileInputStream.close();
					outputStream.flush();
					outputStream.close();
				} catch (MalformedURLException e) {
					Log.e("UPLOADER", "error: " + e.getMessage(), e);
					failed = true;
				} catch (IOException e) {
					Log.e("UPLOADER", "error: " + e.getMessage(), e);
					failed = true;
				} finally {
					// Closing again here releases the file and the stream after a failed write;
					// errors while closing are ignored.
					try {
						if (fileInputStream != null) fileInputStream.close();
						if (outputStream != null) outputStream.close();
					} catch (IOException e) {
					}
				}
				// The response is read even after a write error, as long as a connection was
				// opened. Server lines are only logged, and an error status counts as a failure.
				if (conn != null) {
					try {
						// Reading the input stream is what waits for the server's reply; an error
						// status surfaces as an IOException here.
						BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
						String line = "";
						while ((line = rd.readLine()) != null) {
							Log.e("Dialoge Box", "Message: " + line);
						}
						rd.close();
					} catch (IOException ioex){
						Log.e("MediaPlayer", "error: " + ioex.getMessage(), ioex);
						failed = true;
					}
					conn.disconnect();
				}
				// Message 1 reports a failure from the write stage or the response stage, and 0
				// reports success.
				mHandler.sendEmptyMessage(failed ? 1 : 0);
			}
		});
		thread.start();
	}
	
	@Override
	protected void onDestroy() {
		// Releases the player's native resources before the activity goes away; for image content
		// no player exists.
		if (mMoviePlayer != null)
			mMoviePlayer.release();

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items.
		return true;
	}
}
