// Stand-in for io.jsync's NetSocket (the io.jsync library is served by no registry here).
package io.jsync.net;

import io.jsync.AsyncFactory;
import io.jsync.Handler;
import io.jsync.buffer.Buffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A connected TCP socket. A reader thread passes received bytes to the data handler; the close
 * handler fires once, when the peer closes, the connection fails or {@link #close()} is called.
 */
public class NetSocket {

    private final Socket socket;
    private final OutputStream out;
    private final AtomicBoolean closed = new AtomicBoolean();
    private final AtomicBoolean closeFired = new AtomicBoolean();
    private final AtomicBoolean reading = new AtomicBoolean();
    private volatile Handler<Buffer> dataHandler;
    private volatile Handler<Void> closeHandler;

    NetSocket(Socket socket) throws IOException {
        this.socket = socket;
        this.out = socket.getOutputStream();
    }

    public NetSocket dataHandler(Handler<Buffer> handler) {
        this.dataHandler = handler;
        return this;
    }

    public NetSocket closeHandler(Handler<Void> handler) {
        this.closeHandler = handler;
        return this;
    }

    /** Writes the bytes before returning; a failure is printed unless the socket is closed. */
    public NetSocket write(Buffer data) {
        byte[] bytes = data.getBytes();
        try {
            // This stub writes and flushes on the calling thread and blocks until the bytes are
            // sent, whereas the library's NetSocket queues the write and returns at once.
            synchronized (out) {
                out.write(bytes);
                out.flush();
            }
        } catch (IOException e) {
            fail(e);
        }
        return this;
    }

    public NetSocket write(String data) {
        return write(new Buffer(data));
    }

    public void close() {
        if (closed.compareAndSet(false, true)) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
            if (!reading.get()) {
                AsyncFactory.workers().execute(this::fireClose);
            }
        }
    }

    void startReading() {
        if (closed.get() || !reading.compareAndSet(false, true)) {
            return;
        }
        // Each socket in this stub gets its own daemon reader thread, so data and close handlers
        // run there rather than on the library's event loop.
        Thread reader = AsyncFactory.daemonThreads("jsync-net-reader").newThread(this::readLoop);
        reader.start();
    }

    private void readLoop() {
        byte[] chunk = new byte[8192];
        try {
            InputStream in = socket.getInputStream();
            int n;
            while ((n = in.read(chunk)) != -1) {
                Handler<Buffer> handler = dataHandler;
                if (handler != null) {
                    try {
                        handler.handle(new Buffer(Arrays.copyOf(chunk, n)));
                    } catch (RuntimeException e) {
                        fail(e);
                    }
                }
            }
        } catch (IOException e) {
            if (!closed.get()) {
                fail(e);
            }
        } finally {
            closed.set(true);
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
            fireClose();
        }
    }

    private void fail(Throwable cause) {
        if (!closed.get()) {
            cause.printStackTrace();
        }
    }

    private void fireClose() {
        Handler<Void> handler = closeHandler;
        if (closeFired.compareAndSet(false, true) && handler != null) {
            handler.handle(null);
        }
    }
}
