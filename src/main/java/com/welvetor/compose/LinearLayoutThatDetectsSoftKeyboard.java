/*
 * Layout that guesses on every measure whether the soft keyboard is open and reports it to a
 * listener. It subtracts the status bar height and proposed height from the screen height and
 * treats a gap over 128 pixels as a visible keyboard. The context must be an Activity or the cast
 * fails.
 */
package com.welvetor.compose;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

//Simple wrapper which detects when soft keyboard appears
public class LinearLayoutThatDetectsSoftKeyboard extends RelativeLayout {

	public interface Listener {
		public void onSoftKeyboardShown(boolean isShowing);
	}

	private Listener listener;

	public LinearLayoutThatDetectsSoftKeyboard(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int proposedheight = MeasureSpec.getSize(heightMeasureSpec);
		final Activity activity = (Activity) getContext();
		final Rect rect = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
		final int statusBarHeight = rect.top;
		final int screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
		// For example, a 1920 screen with a 63 status bar and 1857 proposed height gives 0, so the
		// result is false. A keyboard shrinking the proposed height to 1000 gives 857, so it is
		// true.
		final int actualHeight = screenHeight - statusBarHeight - proposedheight;

		if (listener != null) {
			// Reported on every measure pass, so the listener may get the same value many times.
			listener.onSoftKeyboardShown((actualHeight) > 128);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
