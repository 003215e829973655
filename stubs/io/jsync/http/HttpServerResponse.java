// Stand-in for io.jsync's HttpServerResponse (the io.jsync library is served by no registry here).
package io.jsync.http;

import io.jsync.AsyncFactory;
import io.jsync.AsyncResult;
import io.jsync.Handler;
import io.jsync.MultiMap;
import io.jsync.buffer.Buffer;
import io.jsync.impl.CaseInsensitiveMultiMap;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The response to one {@link HttpServerRequest}. Status and headers go out with the first body
 * bytes. Without chunked mode, a write before end needs a Content-Length header. The JDK server
 * sends its own reason phrase for the status code, so a status message is kept but not sent.
 */
public class HttpServerResponse {

    private final HttpExchange exchange;
    private final MultiMap headers = new CaseInsensitiveMultiMap();
    private int statusCode = 200;
    private String statusMessage;
    private boolean chunked;
    private boolean headersSent;
    private boolean ended;
    private boolean noBody;
    private OutputStream body;

    HttpServerResponse(HttpExchange exchange) {
        this.exchange = exchange;
    }

    public synchronized HttpServerResponse setStatusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    /** Kept for callers; the JDK server always sends the standard reason phrase. */
    public synchronized HttpServerResponse setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
        return this;
    }

    public MultiMap headers() {
        return headers;
    }

    public HttpServerResponse putHeader(String name, String value) {
        headers.set(name, value);
        return this;
    }

    public HttpServerResponse setContentType(String contentType) {
        return putHeader("Content-Type", contentType);
    }

    public synchronized HttpServerResponse setChunked(boolean chunked) {
        if (headersSent) {
            throw new IllegalStateException("The headers were already sent");
        }
        this.chunked = chunked;
        return this;
    }

    public HttpServerResponse write(String chunk) {
        return write(new Buffer(chunk));
    }

    public synchronized HttpServerResponse write(Buffer chunk) {
        checkOpen();
        if (!headersSent) {
            String length = headers.get("Content-Length");
            if (!chunked && length == null) {
                throw new IllegalStateException("Set chunked mode or a Content-Length header before writing a body");
            }
            sendHeaders(chunked ? 0 : Long.parseLong(length.trim()));
        }
        byte[] bytes = chunk.getBytes();
        if (bytes.length > 0 && !noBody) {
            try {
                body.write(bytes);
                body.flush();
            } catch (IOException e) {
                throw abort(e);
            }
        }
        return this;
    }

    public void end(String chunk) {
        end(new Buffer(chunk));
    }

    public synchronized void end(Buffer chunk) {
        checkOpen();
        if (!headersSent && !chunked) {
            byte[] bytes = chunk.getBytes();
            sendHeaders(bytes.length == 0 ? -1 : bytes.length);
            try {
                if (bytes.length > 0 && !noBody) {
                    body.write(bytes);
                }
            } catch (IOException e) {
                throw abort(e);
            }
            end();
        } else {
            write(chunk);
            end();
        }
    }

    public synchronized void end() {
        checkOpen();
        if (!headersSent) {
            sendHeaders(chunked ? 0 : -1);
        }
        ended = true;
        exchange.close();
    }

    /** Sends the file as the whole body, with a Content-Type from its name if none is set. */
    public HttpServerResponse sendFile(String filename) {
        return sendFile(filename, null);
    }

    /**
     * Like {@link #sendFile(String)}; the handler learns whether the file was sent. If the file
     * cannot be found, the response stays open when there is a handler, and is a 404 otherwise.
     */
    public HttpServerResponse sendFile(String filename, Handler<AsyncResult<Void>> resultHandler) {
        AsyncResult<Void> result = doSendFile(Paths.get(filename));
        if (resultHandler != null) {
            resultHandler.handle(result);
        } else if (result.failed() && result.cause() instanceof FileNotFoundException) {
            setStatusCode(404).end();
        }
        return this;
    }

    private synchronized AsyncResult<Void> doSendFile(Path file) {
        if (!Files.isRegularFile(file) || !Files.isReadable(file)) {
            return AsyncFactory.failed(new FileNotFoundException(file.toString()));
        }
        checkOpen();
        try {
            if (headers.get("Content-Type") == null) {
                String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
                putHeader("Content-Type", type == null ? "application/octet-stream" : type);
            }
            long size = Files.size(file);
            if (!headersSent) {
                sendHeaders(chunked ? 0 : (size == 0 ? -1 : size));
            }
            if (!noBody) {
                Files.copy(file, body);
            }
            ended = true;
            exchange.close();
            return AsyncFactory.succeeded(null);
        } catch (IOException e) {
            abort(e);
            return AsyncFactory.failed(e);
        } catch (UncheckedIOException e) {
            return AsyncFactory.failed(e.getCause());
        }
    }

    /** Closes the connection. */
    public synchronized void close() {
        ended = true;
        exchange.close();
    }

    /** Answers 500 if nothing was sent yet, else drops the connection; used after a handler failed. */
    synchronized void failIfOpen() {
        if (ended) {
            return;
        }
        if (!headersSent) {
            statusCode = 500;
            sendHeaders(-1);
        }
        close();
    }

    synchronized boolean ended() {
        return ended;
    }

    private void checkOpen() {
        if (ended) {
            throw new IllegalStateException("The response has already been written");
        }
    }

    private void sendHeaders(long length) {
        Headers out = exchange.getResponseHeaders();
        for (String name : headers.names()) {
            out.put(name, headers.getAll(name));
        }
        String method = exchange.getRequestMethod();
        if ("HEAD".equalsIgnoreCase(method) || statusCode == 204 || statusCode == 304) {
            length = -1;
        }
        headersSent = true;
        noBody = length == -1;
        try {
            exchange.sendResponseHeaders(statusCode, length);
        } catch (IOException e) {
            throw abort(e);
        }
        body = exchange.getResponseBody();
    }

    /** Gives up on the exchange after an I/O failure; returns the exception to throw. */
    private UncheckedIOException abort(IOException cause) {
        ended = true;
        exchange.close();
        return new UncheckedIOException("Writing the response failed", cause);
    }
}
