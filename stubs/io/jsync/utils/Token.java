// Stand-in for io.jsync's Token (the io.jsync library is served by no registry here).
package io.jsync.utils;

import java.security.SecureRandom;

/**
 * A random token of 16 bytes from a SecureRandom. Its text form is lowercase hex (32 digits),
 * safe for use in paths and host names.
 */
public final class Token {

    private static final int TOKEN_BYTES = 16;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final byte[] bytes;

    private Token(byte[] bytes) {
        this.bytes = bytes;
    }

    public static Token generateToken() {
        byte[] bytes = new byte[TOKEN_BYTES];
        RANDOM.nextBytes(bytes);
        return new Token(bytes);
    }

    public String toHex() {
        return CryptoUtils.toHex(bytes);
    }

    /** Same as {@link #toHex()}. */
    @Override
    public String toString() {
        return toHex();
    }
}
