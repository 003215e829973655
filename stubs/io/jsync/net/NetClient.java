// Stand-in for io.jsync's NetClient (the io.jsync library is served by no registry here).
package io.jsync.net;

import io.jsync.AsyncFactory;
import io.jsync.AsyncResult;
import io.jsync.Handler;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Opens TCP connections, over TLS when SSL is set (JDK default trust store, host name checked).
 */
public class NetClient {

    private static final int CONNECT_TIMEOUT_MS = 60_000;

    private volatile boolean ssl;

    public NetClient() {
    }

    /** Read at each connect, so it affects only later connects. */
    public NetClient setSSL(boolean ssl) {
        this.ssl = ssl;
        return this;
    }

    /**
     * Connects on a worker thread and reports the socket, or the failure, to the handler. The
     * socket starts reading only after the handler returns, so handlers set there see all data.
     */
    public NetClient connect(int port, String host, Handler<AsyncResult<NetSocket>> connectHandler) {
        boolean useSsl = ssl;
        AsyncFactory.workers().execute(() -> {
            Socket socket = new Socket();
            NetSocket netSocket;
            try {
                socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
                socket.setTcpNoDelay(true);
                if (useSsl) {
                    SSLSocket sslSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                            .createSocket(socket, host, port, true);
                    SSLParameters parameters = sslSocket.getSSLParameters();
                    parameters.setEndpointIdentificationAlgorithm("HTTPS");
                    sslSocket.setSSLParameters(parameters);
                    sslSocket.startHandshake();
                    socket = sslSocket;
                }
                netSocket = new NetSocket(socket);
            } catch (IOException | RuntimeException e) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // already failing
                }
                connectHandler.handle(AsyncFactory.failed(e));
                return;
            }
            try {
                connectHandler.handle(AsyncFactory.succeeded(netSocket));
            } finally {
                netSocket.startReading();
            }
        });
        return this;
    }
}
