// Stand-in for io.jsync's Logger (the io.jsync library is served by no registry here).
package io.jsync.app.core;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Writes each line with its time and level to standard error. Debug lines are written only in debug.
 */
public class Logger {
    private final boolean debug;

    public Logger(boolean debug) {
        this.debug = debug;
    }

    private void log(String level, Object message) {
        System.err.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + level + " " + message);
    }

    public void debug(Object message) {
        if (debug) {
            log("DEBUG", message);
        }
    }

    public void info(Object message) {
        log("INFO", message);
    }

    public void warn(Object message) {
        log("WARN", message);
    }

    public void error(Object message) {
        log("ERROR", message);
    }

    public void fatal(Object message) {
        log("FATAL", message);
    }
}
