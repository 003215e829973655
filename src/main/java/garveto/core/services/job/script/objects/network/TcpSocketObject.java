/*
 * Gives scripts a TCP client. A script first sets the host, port, SSL flag and the optional
 * onClose and onData functions, and then connect(callback) opens the connection asynchronously. On
 * success the callback stores the socket, attaches the close and data handlers, and calls the
 * script callback with true; on failure it calls the callback with false. write and close act on
 * the stored socket, and the close handler clears the socket and the connected flag. Every
 * instance creates its NetClient from one static Async shared across the class.
 */
package garveto.core.services.job.script.objects.network;

import garveto.core.services.job.script.ScriptObject;
import garveto.core.services.job.script.ScriptUtil;
import garveto.core.services.job.script.objects.core.BufferObject;

import io.jsync.Async;
import io.jsync.AsyncFactory;
import io.jsync.AsyncResult;
import io.jsync.buffer.Buffer;
import io.jsync.net.NetClient;
import io.jsync.net.NetSocket;

public class TcpSocketObject extends ScriptObject {

    /**
     * Static, so every TcpSocketObject creates its NetClient from this same instance.
     */
    private static Async async = AsyncFactory.newAsync();

    private NetClient client = null;
    private NetSocket socket = null;

    private String hostname = "";
    private int port = 0;
    private boolean useSSL = false;
    private boolean connected = false;
    /**
     * These are read when each event fires, so functions set after connect still take effect.
     */
    private Object onClose = null;
    private Object onData = null;

    public TcpSocketObject() {
        client = async.createNetClient();
    }

    public Object setHostname(String hostname) {
        if (hostname == null || hostname.isEmpty()) {
            throw new IllegalArgumentException("setHostname requires a valid string as the first parameter.");
        }
        this.hostname = hostname;
        return getConvertedObject();
    }

    public Object setPort(Number port) {
        if (port == null || port.intValue() <= 0) {
            throw new IllegalArgumentException("setPort requires a valid number as the first parameter.");
        }
        this.port = port.intValue();
        return getConvertedObject();
    }

    public Object useSSL(Boolean useSSL) {
        if (useSSL == null) {
            throw new IllegalArgumentException("setPort requires a valid boolean as the first parameter.");
        }
        this.useSSL = useSSL;
        return getConvertedObject();
    }

    public Object onClose(Object onClose) {
        // Passing null keeps the previous function, so these setters cannot clear a callback.
        if (onClose != null) {
            this.onClose = onClose;
        }
        return getConvertedObject();
    }

    public Object onData(Object onData) {
        if (onData != null) {
            this.onData = onData;
        }
        return getConvertedObject();
    }

    /**
     * A string is sent as a buffer of its text, and a BufferObject as a copy made from getBytes;
     * any other type, including null, writes nothing and returns normally.
     */
    public Object write(Object data) {
        if (data instanceof String) {
            return write(new Buffer(data.toString()));
        } else if (data instanceof BufferObject) {
            return write(new Buffer(((BufferObject) data).getBytes()));
        }
        return getConvertedObject();
    }

    private Object write(Buffer data) {
        // socket stays null until a connect attempt succeeds and again after a close, so writing
        // before a connect or after a close throws.
        if (socket == null) {
            throw new RuntimeException("Cannot call write. You are not connected to a socket.");
        }
        if (data == null) {
            throw new IllegalArgumentException("Cannot call write with null data.");
        }

        socket.write(data);
        return getConvertedObject();
    }

    public Object close() {
        // Clears the state at once instead of waiting for the close handler, which clears the same
        // fields when it runs.
        if (socket != null) {
            socket.close();
            socket = null;
            connected = false;
        }
        return getConvertedObject();
    }

    public Object connected() {
        return socket != null && connected;
    }

    public Object connect(Object callback) {
        // Only the hostname is required; if setPort was never called, port 0 is passed to connect.
        if (hostname.isEmpty()) {
            throw new IllegalArgumentException("Failed to connect. Your hostname cannot be empty.");
        }
        ScriptUtil.checkHost(hostname);
        if (callback != null) {
            // Converted once with ScriptUtil.toJava so that the asynchronous completion handler
            // can reuse it.
            callback = ScriptUtil.toJava(callback, false);
        }
        Object finalCallback = callback;

        // The SSL flag is applied to the client on every connect, so a change made through useSSL
        // affects the next connection.
        client.setSSL(useSSL);
        client.connect(port, hostname, (AsyncResult<NetSocket> event) -> {
            if (event.succeeded()) {
                connected = true;
                socket = event.result();
                // Resets the connected state before running onClose, so connected() already
                // reports false while onClose runs.
                socket.closeHandler(closeEvent -> {
                    connected = false;
                    socket = null;
                    if (onClose != null) {
                        context().evaluateAsync(onClose);
                    }
                });
                socket.dataHandler(data -> {
                    if (onData != null) {
                        // Each incoming chunk reaches onData wrapped in a new BufferObject.
                        context().evaluateAsync(onData, new BufferObject(data));
                    }
                });
                context().evaluateAsync(finalCallback, true);
            } else {
                connected = false;
                context().evaluateAsync(finalCallback, false);
            }
        });
        return getConvertedObject();
    }

    @Override
    protected void cleanup() {
        // Closes only when the connected flag is set, so an object that never connected needs no
        // work here.
        if (connected) {
            close();
        }
    }

    @Override
    public String toString() {
        return "[object TcpSocket]";
    }
}
