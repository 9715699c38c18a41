package com.admixer.core;

import android.view.View;

import org.json.JSONObject;

/**
 * A view that shows one ad item and reports its outcome to an AdItemViewListener.
 */
public interface AdItemView {
  void setAdInfo(JSONObject options, JSONObject adInfo);

  void startLoad();

  void stopLoad();

  void setAdItemViewListener(AdItemViewListener listener);

  JSONObject getAdInfo();

  View getView();
}
