/*
 * Receives an AdItemView's load result, failure details, or link to open.
 */
package com.admixer.core;

public interface AdItemViewListener {
  void onAdLoaded(AdItemView view);

  void onAdLoadFailed(AdItemView view, int errorCode, String description);

  void onNeedOpenUrl(AdItemView view, String url);
}
