/*
 * Inflates the more page into the parent and sends its two buttons to callMosaicActivity with type
 * 1 or 2. The shared clickAble flag ignores taps after the first, until load runs again.
 */
package com.welvetor.compose.Inflater;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.welvetor.compose.MainActivity;
import com.welvetor.compose.R;

/**
 * 더보기: 모자이크(1), 가리기(2)
 */
public class More {
	public boolean clickAble = true;

	private final RelativeLayout mParent;
	private final MainActivity mActivity;

	public More(Context context, RelativeLayout parent, MainActivity activity) {
		mParent = parent;
		mActivity = activity;
	}

	public void load() {
		// Attached at inflate time, which is why setMosaic can find the buttons through mParent.
		LayoutInflater.from(mActivity).inflate(R.layout.inflater_more, mParent, true);
		setMosaic(R.id.btn_mosaic, 1);
		setMosaic(R.id.btn_blackout, 2);
		clickAble = true;
	}

	private void setMosaic(int id, final int type) {
		mParent.findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickAble == false)
					return;
				clickAble = false;
				mActivity.callMosaicActivity(type);
			}
		});
	}
}
