// Stand-in for the AdFit SDK's HttpRequester: one HTTP request over HttpURLConnection, built with
// get or post, header and body, then run with execute (waits for the answer) or send (in the
// background, errors dropped).
package com.kakao.adfit.common.http;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpRequester {
    private String method;
    private String url;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    private byte[] body;

    public HttpRequester(Context context) {
    }

    public HttpRequester get(String url) {
        this.method = "GET";
        this.url = url;
        return this;
    }

    public HttpRequester post(String url) {
        this.method = "POST";
        this.url = url;
        return this;
    }

    public HttpRequester header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public HttpRequester body(byte[] body, String contentType) {
        this.body = body;
        headers.put("Content-Type", contentType);
        return this;
    }

    public HttpResult execute() throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod(method);
            for (Map.Entry<String, String> header : headers.entrySet())
                conn.setRequestProperty(header.getKey(), header.getValue());
            if (body != null) {
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            int status = conn.getResponseCode();
            // From status 400 up the error stream is read, and it may be null, which leaves the
            // body empty.
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) > 0)
                    bytes.write(buffer, 0, n);
                in.close();
            }
            // The body is copied into memory before disconnect, so the returned stream stays
            // readable after the connection closes.
            return new HttpResult(status, new ByteArrayInputStream(bytes.toByteArray()));
        } finally {
            conn.disconnect();
        }
    }

    public void send() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    execute();
                } catch (IOException ignored) {
                }
            }
        }).start();
    }
}
