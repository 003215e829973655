// Stand-in for io.jsync's Async (the io.jsync library is served by no registry here).
package io.jsync;

import io.jsync.eventbus.EventBus;
import io.jsync.http.HttpServer;
import io.jsync.net.NetClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Entry point to the toolkit. Every instance shares one in-process event bus and one set of
 * timers, so timer ids are unique across instances.
 */
public class Async {

    private static final EventBus EVENT_BUS = new EventBus();
    private static final AtomicLong TIMER_IDS = new AtomicLong();
    private static final Map<Long, ScheduledFuture<?>> TIMERS = new ConcurrentHashMap<>();

    Async() {
    }

    public EventBus eventBus() {
        return EVENT_BUS;
    }

    /** Calls the handler once with the timer id after delayMs milliseconds. */
    public long setTimer(long delayMs, Handler<Long> handler) {
        long id = TIMER_IDS.incrementAndGet();
        TIMERS.put(id, AsyncFactory.timers().schedule(() -> {
            if (TIMERS.remove(id) != null) {
                AsyncFactory.workers().execute(() -> handler.handle(id));
            }
        }, delayMs, TimeUnit.MILLISECONDS));
        return id;
    }

    /** Returns true if the timer was still pending. */
    public boolean cancelTimer(long id) {
        ScheduledFuture<?> future = TIMERS.remove(id);
        return future != null && future.cancel(false);
    }

    public NetClient createNetClient() {
        return new NetClient();
    }

    public HttpServer createHttpServer() {
        return new HttpServer();
    }
}
