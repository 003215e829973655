// Stand-in for io.jsync's Message (the io.jsync library is served by no registry here).
package io.jsync.eventbus;

import io.jsync.AsyncFactory;
import io.jsync.Handler;
import io.jsync.json.JsonObject;

import java.util.concurrent.atomic.AtomicReference;

/**
 * A message received from the event bus. Bodies are passed as they are, except that each receiver
 * gets its own copy of a JsonObject. Only the first reply reaches the sender.
 */
public class Message<T> {

    private final T body;
    private final AtomicReference<Handler<Message>> replyHandler;

    @SuppressWarnings("unchecked")
    Message(T body, Handler<Message> replyHandler) {
        this.body = body instanceof JsonObject json ? (T) json.copy() : body;
        this.replyHandler = new AtomicReference<>(replyHandler);
    }

    public T body() {
        return body;
    }

    /** Replies with an empty (null) body. */
    public void reply() {
        reply(null, null);
    }

    public void reply(Object message) {
        reply(message, null);
    }

    /** Replies, and sends the first answer to that reply to replyHandler. */
    public void reply(Object message, Handler<Message> replyHandler) {
        Handler<Message> target = this.replyHandler.getAndSet(null);
        if (target != null) {
            Message<Object> reply = new Message<>(message, replyHandler);
            AsyncFactory.workers().execute(() -> target.handle(reply));
        }
    }
}
