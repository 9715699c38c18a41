// Stand-in for the AdFit SDK's HttpResult: a response's status and body.
package com.kakao.adfit.common.http;

import java.io.InputStream;

public class HttpResult {
    private final int statusCode;
    private final InputStream body;

    HttpResult(int statusCode, InputStream body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public InputStream getBody() {
        return body;
    }
}
