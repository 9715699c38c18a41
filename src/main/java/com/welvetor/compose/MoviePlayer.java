/*
 * Plays video into a given SurfaceView through an Android MediaPlayer. It keeps track of whether
 * the surface exists and will not play until it does. Each play overload first calls playInternal,
 * which releases any earlier player, binds a new one to the surface holder and attaches listeners
 * that forward to the caller's callbacks; the overload then sets the data source and prepares
 * synchronously. Playback begins when the player reports a video size, not in play itself. A
 * handler polls the position every 100 ms and fires the first-render callback once it moves past
 * zero.
 */
package com.welvetor.compose;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MoviePlayer implements SurfaceHolder.Callback {

	private Context mContext = null;
	private MediaPlayer mMediaPlayer = null;
	private SurfaceView mSv = null;
	private SurfaceHolder mSh = null;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; every play overload returns false
	 * while this is false.
	 */
	private Boolean mIsSurfaceCreated = false;
	private MediaPlayer.OnCompletionListener mOnCompletionListener = null;
	private MediaPlayer.OnPreparedListener mOnPreparedListener = null;
	private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = null;
	private MediaPlayer.OnErrorListener mOnErrorListener = null;

	private MoviePlayer.OnRenderStartAtFirst mOnRenderStartAtFirst = null;

	/**
	 * Created in the constructor, so it posts to the Looper of the thread that builds the player,
	 * and the render poller runs there.
	 */
	private Handler mHandler = null;

	// Polls the playback position until the first frame has been rendered
	private Runnable mCheckerRenderStart = new Runnable() {
		@Override
		public void run() {
			// The poll ends when the player is released, because release nulls the field.
			if (mMediaPlayer != null) {
				// Once the position passes zero, the callback fires and the runnable does not
				// re-post, so it fires at most once per playInternal.
				if (mMediaPlayer.getCurrentPosition() > 0) {
					if (mOnRenderStartAtFirst != null)
						mOnRenderStartAtFirst.onRenderStartFromFirst();
				} else {
					mHandler.postDelayed(mCheckerRenderStart, 100);
				}
			}
		}
	};

	public MoviePlayer(Context context, SurfaceView sv) {
		mContext = context;
		mSv = sv;
		mSh = mSv.getHolder();
		mSh.addCallback(this);
		mSh.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mHandler = new Handler();
	}

	public void setOnPreparedListener(
			MediaPlayer.OnPreparedListener onPreparedListener) {
		mOnPreparedListener = onPreparedListener;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
		mOnCompletionListener = onCompletionListener;
	}

	public void setOnBufferingUpdateListener(
			MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener) {
		mOnBufferingUpdateListener = onBufferingUpdateListener;
	}

	public void setOnErrorListener(
			MediaPlayer.OnErrorListener onErrorListener) {
		mOnErrorListener = onErrorListener;
	}

	public void setOnRenderStartAtFirst(OnRenderStartAtFirst onRenderStart) {
		mOnRenderStartAtFirst = onRenderStart;
	}

	public MediaPlayer getMediaPlayer() {
		return mMediaPlayer;
	}

	/**
	 * Returns true only when a player exists and was playing; otherwise nothing changes.
	 */
	public Boolean pause() {
		if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
			return true;
		}

		return false;
	}

	/**
	 * Returns false when there is no player or it is already playing, and true when start was
	 * issued.
	 */
	public Boolean resume() {
		if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
			mMediaPlayer.start();
			return true;
		}
		return false;
	}

	/**
	 * Nulling the reference makes pause, resume and setVolume do nothing afterwards, and stops the
	 * render poller at its next run.
	 */
	public void release() {
		if (mMediaPlayer != null) {
			mMediaPlayer.setVolume(0, 0);
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	private void playInternal() {
		if (mMediaPlayer != null)
			release();

		mMediaPlayer = new MediaPlayer();

		mMediaPlayer.setDisplay(mSh);
		// Removing any pending poll before posting keeps a single poller running, even when play
		// is called again before the first frame.
		mHandler.removeCallbacks(mCheckerRenderStart);
		mHandler.post(mCheckerRenderStart);

		// The forwarding listeners read the fields when each event arrives, so a listener set
		// after play still receives later events.
		mMediaPlayer
				.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						if (mOnPreparedListener != null)
							mOnPreparedListener.onPrepared(mp);
					}
				});
		mMediaPlayer
				.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
					@Override
					public void onBufferingUpdate(MediaPlayer mp, int percent) {
						if (mOnBufferingUpdateListener != null)
							mOnBufferingUpdateListener
									.onBufferingUpdate(mp, percent);
					}
				});
		mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Stops polling so the first-render callback cannot fire after playback has ended.
				mHandler.removeCallbacks(mCheckerRenderStart);
				if (mOnCompletionListener != null)
					mOnCompletionListener.onCompletion(mp);
			}
		});
		mMediaPlayer
				.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
					@Override
					public void onVideoSizeChanged(MediaPlayer mp, int width,
							int height) {
							// Because each play overload prepares synchronously and never calls
							// start, this is where playback actually begins.
							mMediaPlayer.start();
					}
				});
		mMediaPlayer
				.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						mHandler.removeCallbacks(mCheckerRenderStart);
						if (mOnErrorListener != null)
							mOnErrorListener.onError(mp, what, extra);
						// Returning false makes MediaPlayer go on to call the completion listener,
						// which also clears the poller.
						return false;
					}
				});
	}

	/**
	 * The raw resource's offset and length are passed along with its descriptor, because the
	 * resource lives inside the package file. prepare blocks the caller. On any IOException it
	 * returns false and the new, unprepared player is left in place.
	 */
	public Boolean play(int resId) {
		if (!mIsSurfaceCreated)
			return false;

		playInternal();

		try {
			AssetFileDescriptor afd = mContext.getResources()
					.openRawResourceFd(resId);

			mMediaPlayer.setDataSource(afd.getFileDescriptor(),
					afd.getStartOffset(), afd.getLength());
			afd.close();
			mMediaPlayer.prepare();
		} catch (FileNotFoundException ex) {
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}
	
	/**
	 * The caller keeps ownership of fd; it is not closed here.
	 */
	public Boolean play(FileDescriptor fd) {
		if (!mIsSurfaceCreated)
			return false;

		playInternal();

		try {
			mMediaPlayer.setDataSource(fd);
			mMediaPlayer.prepare();
		} catch (FileNotFoundException ex) {
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * The string goes directly to setDataSource, so it may be a file path or a URI that
	 * MediaPlayer accepts.
	 */
	public Boolean play(String uri) {
		if (!mIsSurfaceCreated)
			return false;

		playInternal();

		try {
			mMediaPlayer.setDataSource(uri);
			mMediaPlayer.prepare();
		} catch (FileNotFoundException ex) {
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mIsSurfaceCreated = true;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mIsSurfaceCreated = false;
	}

	/**
	 * Interface definition of a callback to be invoked when the MoviePlayer's
	 * first render occur after start playing.<br/>
	 * This callback will only invoked when a MoviePlayer can render once.
	 */
	public interface OnRenderStartAtFirst {
		public void onRenderStartFromFirst();
	}
	
	/**
	 * Applies the same level to both channels; does nothing when no player exists.
	 */
	public void setVolume(float vol){
		if(mMediaPlayer!=null){
			mMediaPlayer.setVolume(vol, vol);
		}
	}

}
