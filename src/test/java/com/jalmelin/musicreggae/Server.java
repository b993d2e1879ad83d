/*
 * Runs a loopback HTTP server for tests: serve registers a path that always answers with the given
 * status, type, headers and body, counts its requests in hits and returns the full URL, and close
 * stops the server at once.
 */
package com.jalmelin.musicreggae;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/** An HTTP server on this machine's loopback address that serves fixed answers. */
final class Server implements AutoCloseable {
    private final HttpServer http;
    /**
     * Counts requests per path; the handlers run on the server's threads, hence a concurrent map.
     */
    final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

    Server() throws IOException {
        // Port 0 lets the system pick a free port; backlog 0 takes the system default.
        this.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.http.start();
    }

    /** Serves the body at the path with the status, the Content-Type and header name-value pairs. */
    String serve(String path, int status, String type, byte[] body, String... headers) {
        // Serving a path resets its count to zero; HttpServer throws if the same path is
        // registered twice.
        this.hits.put(path, new AtomicInteger());
        this.http.createContext(path, exchange -> {
            this.hits.get(path).incrementAndGet();
            exchange.getResponseHeaders().add("Content-Type", type);
            // Headers come as name, value pairs, so their count must be even.
            for (int i = 0; i < headers.length; i += 2) {
                exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
            }
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        // The URL carries the port actually bound.
        return "http://127.0.0.1:" + this.http.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        this.http.stop(0);
    }
}
