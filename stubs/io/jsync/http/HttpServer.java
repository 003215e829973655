// Stand-in for io.jsync's HttpServer (the io.jsync library is served by no registry here).
package io.jsync.http;

import io.jsync.AsyncFactory;
import io.jsync.Handler;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP server over the JDK's com.sun.net.httpserver. Each request is handed to the request
 * handler on one of the server's threads; its body is read on that thread once the handler has
 * returned, and passed to the request's data and end handlers.
 */
public class HttpServer {

    private Handler<HttpServerRequest> requestHandler;
    private com.sun.net.httpserver.HttpServer server;
    private ExecutorService executor;

    public HttpServer() {
    }

    public HttpServer requestHandler(Handler<HttpServerRequest> handler) {
        this.requestHandler = handler;
        return this;
    }

    /** Binds and starts serving; throws UncheckedIOException if the address cannot be bound. */
    public synchronized HttpServer listen(int port, String host) {
        if (server != null) {
            throw new IllegalStateException("The server is already listening");
        }
        try {
            server = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress(host, port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot listen on " + host + ":" + port, e);
        }
        executor = Executors.newCachedThreadPool(AsyncFactory.daemonThreads("jsync-http"));
        server.setExecutor(executor);
        server.createContext("/", exchange -> {
            HttpServerRequest request = new HttpServerRequest(exchange);
            try {
                Handler<HttpServerRequest> handler = requestHandler;
                if (handler == null) {
                    request.response().setStatusCode(404).end();
                    return;
                }
                handler.handle(request);
            } catch (RuntimeException e) {
                e.printStackTrace();
                request.response().failIfOpen();
                return;
            }
            request.readBody();
        });
        server.start();
        return this;
    }

    public synchronized void close() {
        if (server != null) {
            server.stop(0);
            executor.shutdown();
            server = null;
        }
    }
}
