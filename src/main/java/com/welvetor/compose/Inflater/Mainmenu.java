/*
 * Inflates the main menu into the parent and wires three buttons to MainActivity.changeInflater.
 * Photo and video both open page 1 with "image" or "video", and the more button opens page 2 with
 * null. The first tap clears clickAble; only load sets it back here.
 */
package com.welvetor.compose.Inflater;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.welvetor.compose.MainActivity;
import com.welvetor.compose.R;

/**
 * 메인메뉴: 사진 짤방, 동영상 짤방, 더보기
 */
public class Mainmenu {
	public boolean clickAble = true;

	private final RelativeLayout mParent;
	private final MainActivity mActivity;

	public Mainmenu(Context context, RelativeLayout parent, MainActivity activity) {
		mParent = parent;
		mActivity = activity;
	}

	public void load() {
		// Inflated with attach set to true, so the buttons can be found through mParent in
		// setPage.
		LayoutInflater.from(mActivity).inflate(R.layout.inflater_mainmenu, mParent, true);
		setPage(R.id.btn_photo, 1, "image");
		setPage(R.id.btn_video, 1, "video");
		setPage(R.id.btn_more, 2, null);
		clickAble = true;
	}

	private void setPage(int id, final int type, final String value) {
		mParent.findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (clickAble == false)
					return;
				clickAble = false;
				mActivity.changeInflater(type, value);
			}
		});
	}
}
