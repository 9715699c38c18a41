/*
 * Base activity that computes a screen-width scale factor and builds RelativeLayout parameters
 * sized in scaled units. It also mounts an AdMixer banner, close-prompt ad and optional
 * interstitial. onCreate derives rx from the display width and forces ry to the same value, so
 * both axes scale by width. The layout helpers multiply design numbers by rx or ry, either
 * truncating or rounding with +0.5. addAdView must run before adHide, adShow or
 * addInterstitialView, because it creates frame_cpc and mAdInfo. The close-ad's left button and
 * the interstitial's right button both finish the activity.
 */
package com.welvetor.compose;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import com.admixer.AdInfo;
import com.admixer.AdMixerManager;
import com.admixer.AdView;
import com.admixer.AdViewListener;
import com.admixer.CloseAd;
import com.admixer.CloseAdListener;
import com.admixer.InterstitialAd;
import com.admixer.InterstitialAdListener;

public class BaseActivity extends Activity implements AdViewListener,
		InterstitialAdListener, CloseAdListener {

	/**
	 * Bottom-docked container for the banner, created in addAdView and null until then.
	 */
	private RelativeLayout frame_cpc;
	private AdInfo mAdInfo;
	/**
	 * Non-null while an interstitial request is in progress; the received, failed and closed
	 * callbacks clear it.
	 */
	private InterstitialAd mInterstitialAd;
	protected CloseAd mCloseAd;

	protected float rx, ry;
	protected int sw, sh;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		sw = metrics.widthPixels;
		sh = metrics.heightPixels;
		// For example, a 1080-pixel-wide screen gives rx = 1080 * 0.0015625 = 1.6875.
		rx = sw * 0.0015625f;
		ry = sh * 0.0008802817f;
		// The height-based value is discarded, so vertical sizes use the same factor as widths.
		ry = rx; // 높이 비율도 너비 비율에 맞춤
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	// --------------------------------------------------------------------------
	// Screen / Margin 관련
	// --------------------------------------------------------------------------

	public int getScreenHeight() {
		return sh;
	}

	public int getScreenWidth() {
		return sw;
	}

	public float getRatio() {
		return rx;
	}

	// make addRule LEFT_TOP
	public RelativeLayout.LayoutParams makePositionLayoutLeftTop(int w, int h, int marginLeft, int marginTop) {
		// Sizes and margins are truncated. With rx 1.6875, w 100 and marginLeft 20, this gives
		// width 168 and leftMargin 33 (from 33.75).
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (w * rx), (int) (h * ry));
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.leftMargin = (int) (marginLeft * rx);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.topMargin = (int) (marginTop * ry);
		// The right and bottom margins take up the rest of the screen. With sw 1080 this is 1080 -
		// (int)(120 * 1.6875) = 1080 - 202 = 878.
		params.rightMargin = sw - (int) ((marginLeft + w) * rx);
		params.bottomMargin = sh - (int) ((marginTop + h) * rx);
		return params;
	}

	public RelativeLayout.LayoutParams makePositionLayoutLeftTopVersion2(int w, int h, int marginLeft, int marginTop) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (w * rx), (int) (h * ry));
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.leftMargin = (int) (marginLeft * rx);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.topMargin = (int) (marginTop * ry);
		return params;
	}

	// make addRule RIGHT_TOP
	public RelativeLayout.LayoutParams makePositionLayoutRightTopFreeSize(int w, int h, int marginRight, int marginTop) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (w * rx), (int) (h * ry));
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params.rightMargin = (int) (marginRight * rx);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.topMargin = (int) (marginTop * ry);
		return params;
	}

	// make addRule LEFT_BOTTOM_NOTFIT
	public RelativeLayout.LayoutParams makePositionLayoutLeftBottomFreeSize(int w, int h, int marginRight, int marginTop) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (w * rx), 											
				(int) (h * ry));																		
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.rightMargin = (int) (marginRight * rx);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.topMargin = (int) (marginTop * ry);
		return params;
	}

	public RelativeLayout.LayoutParams makePositionLeftTopAndFit(int marginLeft, int marginTop) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// Adding 0.5 before the cast rounds to nearest, so 20 * 1.6875 = 33.75 becomes 34, where
		// the truncating helpers give 33.
		params.leftMargin = (int) ((marginLeft * rx) + 0.5f);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.topMargin = (int) ((marginTop * ry) + 0.5f);
		return params;
	}

	public RelativeLayout.LayoutParams makePositionLeftTopAndVersion4(int marginLeft, int marginTop) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.leftMargin = (int) ((marginLeft * rx) + 0.5f);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params.topMargin = (int) ((marginTop * ry) + 0.5f);
		return params;
	}

	// make Width Height Only
	public RelativeLayout.LayoutParams makeWidthHeightParam(int width, int height) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) ((width * rx) + 0.5f),
				(int) ((height * ry) + 0.5f));
		return params;
	}

	public RelativeLayout.LayoutParams makeWidthHeightAndCenterParam(int width, int height) {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) ((width * rx) + 0.5f),
				(int) ((height * ry) + 0.5f));
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		return params;
	}

	// Pixels 값은 각 단말기 밀도별로 다르다.
	public float pixelsToDp(float px) {
		// Scales by rx, then by 0.75, then divides by the font scaled density. For example, px 40,
		// rx 1.6875 and density 3 give 40 * 1.6875 * 0.75 / 3 = 16.875.
		return px * rx * 0.75f / (getResources().getDisplayMetrics().scaledDensity);
	}

	public void addAdView(RelativeLayout mainView, boolean isInterstitialAd) {
		frame_cpc = new RelativeLayout(this);
		// The container is a fixed 50 dp tall, converted to pixels by dpToPx, and spans the full
		// width.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				(int) dpToPx(50));
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.bottomMargin = 0;
		frame_cpc.setLayoutParams(params);
		frame_cpc.setGravity(Gravity.BOTTOM);
		mainView.addView(frame_cpc);

		// The adapter code and app key are set before any ad object is created, since each ad
		// reads its settings from mAdInfo.
		AdMixerManager.getInstance().setAdapterDefaultAppCode("cauly", "YOUR_CAULY_APP_CODE");
		mAdInfo = new AdInfo("YOUR_ADMIXER_APP_KEY");
		mAdInfo.setInterstitialTimeout(0);
		mAdInfo.setMaxRetryCountInSlot(-1);

		// closeAd에 표시되는 텍스트메세지 (국문)
		mAdInfo.setButtonText("예", "아니오");
		mAdInfo.setDescriptionText("앱을 종료 하시겠습니까?");

		AdView mAdView = new AdView(this);
		mAdView.setAdInfo(mAdInfo, this);
		mAdView.setAdViewListener(this);
		RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mAdView.setLayoutParams(adParams);
		frame_cpc.addView(mAdView);

		mCloseAd = new CloseAd(this);
		mCloseAd.setAdInfo(mAdInfo, this);
		mCloseAd.setCloseAdListener(this);
		// The close ad is requested at once, so it is ready when the activity is asked to exit.
		mCloseAd.startCloseAd();

		if (isInterstitialAd)
			addInterstitialView(true);
	}

	public void addInterstitialView(boolean requireUpAndDown) {
		// The null check keeps a second request from starting while one is pending. It relies on
		// mAdInfo already having been built by addAdView.
		if (mInterstitialAd == null) {
			mInterstitialAd = new InterstitialAd(this);
			mInterstitialAd.setAdInfo(mAdInfo, this);
			mInterstitialAd.setInterstitialAdListener(this);
			mInterstitialAd.startInterstitial();
		}
	}

	// 광고 숨기기 / 보이기
	public void adHide() {
		// Throws if addAdView has not yet created frame_cpc.
		frame_cpc.setVisibility(View.GONE);
	}

	public void adShow() {
		frame_cpc.setVisibility(View.VISIBLE);
	}

	public float dpToPx(float dp) {
		Resources resources = getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Converts using the display density, for example 50 dp at density 3 gives 150 px.
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
		return px;
	}

	@Override
	public void onInterstitialAdShown(String adapterName, InterstitialAd ad) {

	}

	@Override
	public void onInterstitialAdClosed(InterstitialAd ad) {
		mInterstitialAd = null;
	}

	@Override
	public void onInterstitialAdReceived(String adapterName, InterstitialAd ad) {
		// Clearing the field once an ad is received lets a later addInterstitialView call start a
		// new request.
		mInterstitialAd = null;
	}

	@Override
	public void onInterstitialAdFailedToReceive(int errorCode, String errorMsg, InterstitialAd ad) {
		mInterstitialAd = null;
	}

	@Override
	public void onLeaveCloseAd(String adapterName, CloseAd closeAd) {

	}

	@Override
	public void onShowedCloseAd(String adapterName, CloseAd closeAd) {

	}

	@Override
	public void onLeftClicked(String adapterName, InterstitialAd ad) {
	}

	@Override
	public void onRightClicked(String adapterName, InterstitialAd ad) {
		finish();
	}

	@Override
	public void onLeftClicked(String adapterName, CloseAd closeAd) {
		finish();
	}

	@Override
	public void onRightClicked(String adapterName, CloseAd closeAd) {
	}

	@Override
	public void onCloseAdFailedToReceive(int errorCode, String errorMsg, CloseAd closeAd) {

	}

	@Override
	public void onCloseAdReceived(String adapterName, CloseAd closeAd) {

	}

	@Override
	public void onClickedAd(String adapterName, AdView adView) {

	}

	@Override
	public void onFailedToReceiveAd(int errorCode, String errorMsg, AdView adView) {

	}

	@Override
	public void onReceivedAd(String adapterName, AdView adView) {

	}
}
