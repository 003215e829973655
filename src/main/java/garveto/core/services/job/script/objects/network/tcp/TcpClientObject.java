/*
 * Gives scripts a TCP client whose setters return the object, so calls can be chained. connect
 * opens the socket on a shared Async instance. The result is reported to the script callback, and
 * incoming data and close events go to the stored onData and onClose callbacks through
 * context().evaluateAsync. The socket and connected fields are set and cleared by those handlers,
 * so write works only after a connect has succeeded.
 */
package garveto.core.services.job.script.objects.network.tcp;

import garveto.core.services.job.script.ScriptObject;
import garveto.core.services.job.script.ScriptUtils;
import garveto.core.services.job.script.objects.core.BufferObject;

import io.jsync.Async;
import io.jsync.AsyncFactory;
import io.jsync.buffer.Buffer;
import io.jsync.net.NetClient;
import io.jsync.net.NetSocket;

public class TcpClientObject extends ScriptObject {

    /**
     * One static Async instance is shared by every TcpClientObject; each object creates its own
     * NetClient from it.
     */
    private static Async async = AsyncFactory.newAsync();

    private NetClient client = null;
    private NetSocket socket = null;

    private String hostname = "";
    private int port = 0;
    private boolean useSSL = false;
    private boolean connected = false;

    private Object onClose = null;
    private Object onData = null;

    public TcpClientObject() {
        this.client = async.createNetClient();
    }

    /**
     * Arguments that are not strings are ignored and the current hostname is kept. checkHost runs
     * on the value before the empty-string check.
     */
    public Object setHostname(Object...args){
        Object mHost = ScriptUtils.getArg(0,args);

        if(mHost != null && mHost instanceof  String) {
            hostname = (String) mHost;

            ScriptUtils.checkHost(hostname);

            if (hostname.isEmpty()) {
                throw new RuntimeException("Error calling setHostname: The hostname cannot be empty");
            }
        }

        return this;
    }

    /**
     * Arguments that are not numbers are ignored. Fractions are truncated by intValue, so 80.9
     * becomes 80, and values of 0 or less throw. The port stays 0 if it is never set.
     */
    public Object setPort(Object...args){
        Object mPort = ScriptUtils.getArg(0, args);

        if(mPort != null && mPort instanceof  Number){
            if(((Number) mPort).intValue() <= 0){
                throw new RuntimeException("You must set a port that is large than 0.");
            }

            port = ((Number) mPort).intValue();
        }

        return this;
    }

    public Object setSSL(Object...args){
        Object mBoolean = ScriptUtils.getArg(0,args);

        if(mBoolean != null && mBoolean instanceof Boolean){
            useSSL = (Boolean)mBoolean;
        }

        return this;
    }

    public Object onClose(Object onClose){
        if(onClose != null){
            this.onClose = onClose;
        }

        return this;
    }

    public Object onData(Object onData){
        if(onData != null){
            this.onData = onData;
        }

        return this;
    }

    /**
     * Strings and BufferObjects are converted to a Buffer and sent. Any other value returns null
     * and nothing is written.
     */
    public Object write(Object data){

        if(data instanceof String){
            return write(new Buffer(data.toString()));
        }

        if(data instanceof  BufferObject){
            return write(new Buffer(((BufferObject)data).getBytes()));
        }

        return null;
    }

    private Object write(Buffer data){

        if(this.socket == null){
            throw new RuntimeException("Cannot call write. You are not connected to a socket.");
        }else if(data == null){
            throw new RuntimeException("Cannot call write with null data.");
        }

        this.socket.write(data);

        return this;
    }

    /**
     * Clearing the fields here means write throws until the next successful connect.
     */
    public Object close(){
        if(socket != null) {
            socket.close();
            socket = null;
            connected = false;
        }

        return this;
    }

    public Object connected(){
        return socket != null && connected;
    }

    /**
     * Only the hostname is checked here, not the port. The callback is converted to a Java object
     * once, and copied to a final variable so the connect handler can use it. The callback gets
     * true on success or false on failure.
     */
    public Object connect(Object callback){
        if(hostname.isEmpty()){
            throw new RuntimeException("Failed to connect. Your hostname cannot be empty.");
        }

        if(callback != null){
            callback = ScriptUtils.toJava(callback,false);
        }

        Object finalCallback = callback;

        // useSSL is read at connect time, so setSSL affects only later connects.
        client.setSSL(useSSL);

        client.connect(port, hostname, event -> {
            if (event.succeeded()) {
                connected = true;

                socket = event.result();

                // The close handler clears the connection state before calling onClose, so the
                // script sees the client as disconnected inside that callback.
                socket.closeHandler(closeEvent -> {
                    connected = false;
                    socket = null;

                    if(onClose != null){
                        context().evaluateAsync(onClose);
                    }
                });

                socket.dataHandler(data -> {
                    if(onData != null){
                        context().evaluateAsync(onData, new BufferObject(data));
                    }
                });

                context().evaluateAsync(finalCallback, true);
            } else {
                connected = false;

                context().evaluateAsync(finalCallback, false);
            }
        });

        return this;
    }

    /**
     * Closes the socket only while the connected flag is set.
     */
    @Override
    protected void cleanup() {
        if(connected){
            close();
        }
    }

    @Override
    public String toString() {
        return "[object TcpClient]";
    }
}
