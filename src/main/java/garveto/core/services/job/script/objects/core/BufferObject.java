package garveto.core.services.job.script.objects.core;

import io.jsync.buffer.Buffer;

/**
 * Script-facing view of received bytes. It is built on network threads, outside any job thread,
 * so it is a plain object and not a ScriptObject.
 */
public class BufferObject {
    private final Buffer buffer;

    public BufferObject(Buffer buffer) {
        this.buffer = buffer;
    }

    /**
     * The bytes decoded as UTF-8.
     */
    public Object asString() {
        return buffer.toString();
    }

    /**
     * A copy of the bytes.
     */
    public byte[] getBytes() {
        return buffer.getBytes();
    }

    @Override
    public String toString() {
        return buffer.toString();
    }
}
