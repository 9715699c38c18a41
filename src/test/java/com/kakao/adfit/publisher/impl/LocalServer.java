/*
 * Runs an HTTP server on a free loopback port that records the method, URI, X-SDK-Version header
 * and UTF-8 body of every request in a queue. It answers each one with whatever status and body
 * the test set last. Tests change status and answer, call url for an address, then read requests
 * to see what the client sent.
 */
package com.kakao.adfit.publisher.impl;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** A local HTTP server for the ad tests: answers every request alike and keeps what it got. */
class LocalServer implements AutoCloseable {
    static class Request {
        String method, uri, sdkVersion, body;
    }

    final BlockingQueue<Request> requests = new LinkedBlockingQueue<Request>();
    private final HttpServer server;
    /**
     * Volatile because the test thread writes status and answer while the server's handler thread
     * reads them.
     */
    volatile int status = 200;
    volatile String answer = "";

    LocalServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            Request request = new Request();
            request.method = exchange.getRequestMethod();
            request.uri = exchange.getRequestURI().toString();
            request.sdkVersion = exchange.getRequestHeaders().getFirst("X-SDK-Version");
            request.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The request is queued before the reply goes out, so by the time the client sees a
            // response its request can already be taken from requests.
            requests.add(request);
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
