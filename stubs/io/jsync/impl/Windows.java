// Stand-in for io.jsync's Windows (the io.jsync library is served by no registry here).
package io.jsync.impl;

import java.util.Locale;

public final class Windows {

    private Windows() {
    }

    /** True when the JVM runs on Windows, judged by the os.name system property. */
    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }
}
