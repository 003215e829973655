// Stand-in for io.jsync's AsyncFactory (the io.jsync library is served by no registry here).
package io.jsync;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates Async instances. Also holds the process-wide thread pools and result helpers that the
 * rest of this stand-in (event bus, net, http) shares.
 */
public final class AsyncFactory {

    private static final ExecutorService WORKERS = new ThreadPoolExecutor(4, 64, 30, TimeUnit.SECONDS,
            new SynchronousQueue<>(), daemonThreads("jsync-worker"), new ThreadPoolExecutor.CallerRunsPolicy());

    private static final ScheduledExecutorService TIMERS = new ScheduledThreadPoolExecutor(1, daemonThreads("jsync-timer"));

    private AsyncFactory() {
    }

    public static Async newAsync() {
        return new Async();
    }

    /** The small daemon pool every handler of this stand-in runs on. */
    public static ExecutorService workers() {
        return WORKERS;
    }

    /** Schedules timers; scheduled tasks only hand work over to {@link #workers()}. */
    public static ScheduledExecutorService timers() {
        return TIMERS;
    }

    public static ThreadFactory daemonThreads(String prefix) {
        AtomicInteger count = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, prefix + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    public static <T> AsyncResult<T> succeeded(T value) {
        return new Result<>(value, null);
    }

    public static <T> AsyncResult<T> failed(Throwable cause) {
        return new Result<>(null, cause);
    }

    private record Result<T>(T result, Throwable cause) implements AsyncResult<T> {
        @Override
        public boolean succeeded() {
            return cause == null;
        }

        @Override
        public boolean failed() {
            return cause != null;
        }
    }
}
