// Stand-in for io.jsync's HttpServerRequest (the io.jsync library is served by no registry here).
package io.jsync.http;

import io.jsync.Handler;
import io.jsync.MultiMap;
import io.jsync.buffer.Buffer;
import io.jsync.impl.CaseInsensitiveMultiMap;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * One request received by an {@link HttpServer}. Set the data and end handlers before the request
 * handler returns: the body is read right after that.
 */
public class HttpServerRequest {

    private final HttpExchange exchange;
    private final HttpServerResponse response;
    private final MultiMap headers = new CaseInsensitiveMultiMap();
    private MultiMap params;
    private volatile Handler<Buffer> dataHandler;
    private volatile Handler<Void> endHandler;

    HttpServerRequest(HttpExchange exchange) {
        this.exchange = exchange;
        this.response = new HttpServerResponse(exchange);
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
            for (String value : header.getValue()) {
                headers.add(header.getKey(), value);
            }
        }
    }

    public String method() {
        return exchange.getRequestMethod();
    }

    /** The request URI as sent, path and query. */
    public String uri() {
        return exchange.getRequestURI().toString();
    }

    /** The decoded path of the URI. */
    public String path() {
        return exchange.getRequestURI().getPath();
    }

    /** The raw query string, or null. */
    public String query() {
        return exchange.getRequestURI().getRawQuery();
    }

    /** Query parameters, plus the parameters a {@link RouteMatcher} adds. */
    public synchronized MultiMap params() {
        if (params == null) {
            params = new CaseInsensitiveMultiMap();
            String query = query();
            if (query != null) {
                for (String pair : query.split("&")) {
                    if (!pair.isEmpty()) {
                        int eq = pair.indexOf('=');
                        String name = eq < 0 ? pair : pair.substring(0, eq);
                        String value = eq < 0 ? "" : pair.substring(eq + 1);
                        params.add(decode(name), decode(value));
                    }
                }
            }
        }
        return params;
    }

    public MultiMap headers() {
        return headers;
    }

    public HttpServerResponse response() {
        return response;
    }

    public HttpServerRequest dataHandler(Handler<Buffer> handler) {
        this.dataHandler = handler;
        return this;
    }

    public HttpServerRequest endHandler(Handler<Void> handler) {
        this.endHandler = handler;
        return this;
    }

    /** Called by the server once the request handler has returned. */
    void readBody() {
        if ((dataHandler == null && endHandler == null) || response.ended()) {
            return;
        }
        byte[] chunk = new byte[8192];
        try (InputStream in = exchange.getRequestBody()) {
            int n;
            while ((n = in.read(chunk)) != -1) {
                Handler<Buffer> handler = dataHandler;
                if (handler != null && n > 0) {
                    handler.handle(new Buffer(Arrays.copyOf(chunk, n)));
                }
            }
            Handler<Void> handler = endHandler;
            if (handler != null) {
                handler.handle(null);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            response.failIfOpen();
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
