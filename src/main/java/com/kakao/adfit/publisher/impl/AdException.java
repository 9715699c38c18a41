/*
 * Checked exception that carries an AdError code and an optional message. When it is built from a
 * message alone, the code defaults to AD_DOWNLOAD_ERROR_SDKEXCEPTION.
 */
package com.kakao.adfit.publisher.impl;

public final class AdException extends Exception {
    private static final long serialVersionUID = 8643116348930268889L;
    private final AdError sdkError;

    public AdException(String message) {
        super(message);
        sdkError = AdError.AD_DOWNLOAD_ERROR_SDKEXCEPTION;
    }

    public AdException(AdError err) {
        sdkError = err;
    }
    public AdException(AdError err, String message) {
        super(message);
        sdkError = err;
    }

    public AdError getSdkError() {
        return sdkError;
    }

    /**
     * Uses the message when there is one and otherwise the error code's text. With neither, it
     * yields an empty string.
     */
    public String toString() {
        StringBuilder str = new StringBuilder();
        if (getMessage() != null) {
            str.append(getMessage());
        } else if (sdkError != null) {
            str.append(sdkError.toString());
        }
        return str.toString();
    }

    @Override
    public void printStackTrace() {
        if (AdCommon.isDebug()) {
            super.printStackTrace();
        }
    }

}
