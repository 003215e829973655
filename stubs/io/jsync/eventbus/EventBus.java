// Stand-in for io.jsync's EventBus (the io.jsync library is served by no registry here).
package io.jsync.eventbus;

import io.jsync.AsyncFactory;
import io.jsync.AsyncResult;
import io.jsync.Handler;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * In-process event bus. Bodies are passed as they are. Each registration receives its messages
 * one at a time, in order, on the shared worker pool.
 */
public class EventBus {

    private final Map<String, List<Registration>> handlers = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> roundRobin = new ConcurrentHashMap<>();

    public EventBus registerHandler(String address, Handler<? extends Message> handler) {
        handlers.computeIfAbsent(address, a -> new CopyOnWriteArrayList<>()).add(new Registration(handler));
        return this;
    }

    /** Removes one registration of this exact handler at this address. */
    public EventBus unregisterHandler(String address, Handler<? extends Message> handler) {
        List<Registration> list = handlers.get(address);
        if (list != null) {
            for (Registration registration : list) {
                if (registration.handler == handler) {
                    list.remove(registration);
                    break;
                }
            }
            handlers.computeIfPresent(address, (a, l) -> l.isEmpty() ? null : l);
        }
        return this;
    }

    /** Delivers the message to every handler at the address. */
    public EventBus publish(String address, Object message) {
        List<Registration> list = handlers.get(address);
        if (list != null) {
            for (Registration registration : list) {
                registration.deliver(new Message<>(message, null));
            }
        }
        return this;
    }

    /** Delivers the message to one handler at the address, chosen round-robin. */
    public EventBus send(String address, Object message) {
        return send(address, message, (Handler<Message>) null);
    }

    /** Like {@link #send(String, Object)}; the first reply goes to replyHandler. */
    public EventBus send(String address, Object message, Handler<Message> replyHandler) {
        deliverToOne(address, new Message<>(message, replyHandler));
        return this;
    }

    /**
     * Sends to one handler and reports the reply, or a failure when no handler is registered or
     * no reply arrives within timeoutMs.
     */
    public <T> EventBus sendWithTimeout(String address, Object message, long timeoutMs,
                                       Handler<AsyncResult<Message<T>>> replyHandler) {
        AtomicBoolean done = new AtomicBoolean();
        ScheduledFuture<?>[] timeout = new ScheduledFuture<?>[1];
        Handler<Message> onReply = reply -> {
            if (done.compareAndSet(false, true)) {
                timeout[0].cancel(false);
                @SuppressWarnings("unchecked")
                Message<T> typed = reply;
                replyHandler.handle(AsyncFactory.succeeded(typed));
            }
        };
        timeout[0] = AsyncFactory.timers().schedule(() -> {
            if (done.compareAndSet(false, true)) {
                AsyncFactory.workers().execute(() -> replyHandler.handle(AsyncFactory.failed(
                        new TimeoutException("No reply from " + address + " within " + timeoutMs + "ms"))));
            }
        }, timeoutMs, TimeUnit.MILLISECONDS);
        if (!deliverToOne(address, new Message<>(message, onReply)) && done.compareAndSet(false, true)) {
            timeout[0].cancel(false);
            AsyncFactory.workers().execute(() -> replyHandler.handle(AsyncFactory.failed(
                    new IllegalStateException("No handlers for address " + address))));
        }
        return this;
    }

    private boolean deliverToOne(String address, Message<?> message) {
        List<Registration> list = handlers.get(address);
        if (list == null || list.isEmpty()) {
            return false;
        }
        int next = roundRobin.computeIfAbsent(address, a -> new AtomicInteger()).getAndIncrement();
        Registration registration;
        try {
            registration = list.get(Math.floorMod(next, list.size()));
        } catch (IndexOutOfBoundsException e) {
            // A handler was unregistered meanwhile; fall back to the first one left.
            if (list.isEmpty()) {
                return false;
            }
            registration = list.get(0);
        }
        registration.deliver(message);
        return true;
    }

    /** One registered handler with its own queue, so it sees messages one at a time, in order. */
    private static final class Registration {
        private final Handler<Message> handler;
        private final ArrayDeque<Message<?>> queue = new ArrayDeque<>();
        private boolean running;

        @SuppressWarnings("unchecked")
        Registration(Handler<? extends Message> handler) {
            this.handler = (Handler<Message>) handler;
        }

        void deliver(Message<?> message) {
            synchronized (this) {
                queue.add(message);
                if (running) {
                    return;
                }
                running = true;
            }
            AsyncFactory.workers().execute(this::drain);
        }

        private void drain() {
            while (true) {
                Message<?> message;
                synchronized (this) {
                    message = queue.poll();
                    if (message == null) {
                        running = false;
                        return;
                    }
                }
                try {
                    handler.handle(message);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
