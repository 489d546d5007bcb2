package com.syrano.tv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * HTTP server on 127.0.0.1 for the download tests. /video serves a body with Range support;
 * the other paths serve a subtitle, a relative redirect and the cases the manager must handle.
 */
class TestServer implements AutoCloseable {

    static final int SIZE = 300 * 1024;
    static final int HALF = SIZE / 2;
    static final String SUBTITLE = "WEBVTT\n\n00:00.000 --> 00:01.000\nHello\n";

    final byte[] video = new byte[SIZE];
    /** Path and Range header of each video request, such as "/video bytes=100-" or "/video null". */
    final List<String> requests = new CopyOnWriteArrayList<>();
    /** /hold sends half of the body, counts down halfSent, then waits for release and ends short. */
    final CountDownLatch halfSent = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);
    /** A ranged request to /hold waits for releaseRest before it answers. */
    final CountDownLatch releaseRest = new CountDownLatch(1);
    private final HttpServer server;

    TestServer() throws IOException {
        new Random(7).nextBytes(video);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        try (OutputStream out = exchange.getResponseBody()) {
            switch (path) {
                case "/sub.vtt":
                    byte[] text = SUBTITLE.getBytes(StandardCharsets.UTF_8);
                    exchange.sendResponseHeaders(200, text.length);
                    out.write(text);
                    return;
                case "/redirect":
                    exchange.getResponseHeaders().set("Location", "video");
                    exchange.sendResponseHeaders(302, -1);
                    return;
                case "/missing":
                    exchange.sendResponseHeaders(404, -1);
                    return;
                case "/small":
                    exchange.sendResponseHeaders(200, 50 * 1024);
                    out.write(video, 0, 50 * 1024);
                    return;
            }
            requests.add(path + " " + range);
            long start = range == null || path.equals("/norange") ? 0
                    : Long.parseLong(range.substring("bytes=".length(), range.indexOf('-')));
            if (path.equals("/hold") && start > 0) releaseRest.await(20, TimeUnit.SECONDS);
            if (start >= SIZE) {
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            if (start > 0) {
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (SIZE - 1) + "/" + SIZE);
            }
            exchange.sendResponseHeaders(start > 0 ? 206 : 200, SIZE - start);
            if (path.equals("/short") || (path.equals("/hold") && start == 0)) {
                // Half the body, then the exchange closes short of its Content-Length.
                out.write(video, 0, HALF);
                out.flush();
                halfSent.countDown();
                if (path.equals("/hold")) release.await(20, TimeUnit.SECONDS);
                return;
            }
            out.write(video, (int) start, SIZE - (int) start);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
