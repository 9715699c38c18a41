/*
 * Plain holder for one ad's HTML markup, click trace URL and impression URL, filled by AdLoader
 * from the server's JSON.
 */
package com.kakao.adfit.publisher.impl;

public final class AdItem {
    private final static String TAG = "Ad";

    private String html = null;
    private String traceUrl = null;
    private String impressionUrl = null;


    public String getTraceUrl() {
        return traceUrl;
    }

    public void setTraceUrl(String traceUrl) {
        this.traceUrl = traceUrl;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public String getImpressionUrl() {
        return impressionUrl;
    }

    public void setImpressionUrl(String impressionUrl) {
        this.impressionUrl = impressionUrl;
    }

    @Override
    public boolean equals(Object o) {
        // Two items are equal only when both have non-null, identical HTML. The trace and
        // impression URLs play no part, and an item with null HTML is not equal to any item,
        // itself included.
        AdItem ad = (o instanceof AdItem) ? (AdItem) o : null;
        boolean isEqual = false;

        try {
            if (ad != null && getHtml() != null && ad.getHtml() != null) {
                if (getHtml().equals(ad.getHtml())) {
                    isEqual = true;
                }
            }
        } catch (Exception e) {
            AdCommon.debug(TAG, e.toString());
        }

        return isEqual;
    }
}
