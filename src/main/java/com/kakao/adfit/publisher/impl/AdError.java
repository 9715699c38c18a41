package com.kakao.adfit.publisher.impl;

/**
 * Why an ad could not be downloaded.
 */
public enum AdError {
    AD_DOWNLOAD_ERROR_SDKEXCEPTION,
    AD_DOWNLOAD_ERROR_HTTPFAILED,
    AD_DOWNLOAD_ERROR_NOAD,
    AD_DOWNLOAD_ERROR_INVALIDAD,
    AD_DOWNLOAD_ERROR_UNKNOWN_CLIENTID
}
