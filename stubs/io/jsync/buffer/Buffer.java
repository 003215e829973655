// Stand-in for io.jsync's Buffer (the io.jsync library is served by no registry here).
package io.jsync.buffer;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A growable byte buffer. Strings are written and read as UTF-8; the append methods return
 * this buffer for chaining.
 */
public class Buffer {

    private byte[] bytes;
    private int length;

    public Buffer() {
        this.bytes = new byte[64];
        this.length = 0;
    }

    /** A buffer over the given bytes (not copied; appending moves to a new array). */
    public Buffer(byte[] bytes) {
        this.bytes = bytes;
        this.length = bytes.length;
    }

    public Buffer(String str) {
        this(str.getBytes(StandardCharsets.UTF_8));
    }

    public Buffer appendBuffer(Buffer buff) {
        return append(buff.bytes, 0, buff.length);
    }

    public Buffer appendBytes(byte[] bytes) {
        return append(bytes, 0, bytes.length);
    }

    public Buffer appendByte(byte b) {
        ensureCapacity(length + 1);
        bytes[length++] = b;
        return this;
    }

    public Buffer appendString(String str) {
        return appendBytes(str.getBytes(StandardCharsets.UTF_8));
    }

    /** A copy of the buffer's contents. */
    public byte[] getBytes() {
        return Arrays.copyOf(bytes, length);
    }

    public int length() {
        return length;
    }

    /** The contents decoded as UTF-8. */
    @Override
    public String toString() {
        return new String(bytes, 0, length, StandardCharsets.UTF_8);
    }

    private Buffer append(byte[] src, int offset, int len) {
        ensureCapacity(length + len);
        System.arraycopy(src, offset, bytes, length, len);
        length += len;
        return this;
    }

    private void ensureCapacity(int needed) {
        if (needed < 0) {
            throw new OutOfMemoryError("Buffer too large");
        }
        if (needed > bytes.length) {
            // Doubling may overflow to a negative value; max() then falls back to needed.
            int newCapacity = Math.max(needed, Math.max(16, bytes.length * 2));
            bytes = Arrays.copyOf(bytes, newCapacity);
        }
    }
}
