/*
 * Gives scripts access to the cluster event bus while confining every address under a per-user
 * prefix, so a script identifier "jobs" becomes "messageBus_internal_<token>_jobs". The
 * constructor fixes that prefix once, and every later call prepends it. registerHandler records
 * each bus handler in a map so that unregisterHandler and cleanup can hand the same handler
 * instance back to the event bus. publish and send reject null or oversized messages before
 * delivery. Incoming messages and replies are wrapped as MessageObject instances and passed to
 * script functions through the script context's evaluateAsync.
 */
package garveto.core.services.job.script.objects.network;

import garveto.core.data.User;
import garveto.core.services.job.script.ScriptContext;
import garveto.core.services.job.script.ScriptObject;

import io.jsync.Handler;
import io.jsync.app.core.Cluster;
import io.jsync.eventbus.EventBus;
import io.jsync.eventbus.Message;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.openjdk.nashorn.api.scripting.JSObject;

public class MessageBusObject extends ScriptObject {

    private ScriptContext context;
    private EventBus eventBus;
    private String baseIdentifier;
    /**
     * Keyed by the full prefixed address; registering the same identifier again replaces the
     * tracked handler for that key.
     */
    private ConcurrentHashMap<String, Handler<Message>> registeredHandlers = new ConcurrentHashMap<String, Handler<Message>>();

    public MessageBusObject(final User user) {
        Cluster cluster = cluster();
        context = context();
        eventBus = cluster.eventBus();

        User tmpUser = user;
        // The given user is honoured only when it is non-null and the context's user is an admin;
        // in every other case the context's own user supplies the token.
        if (tmpUser == null || context().getUser().admin == false) {
            tmpUser = context().getUser();
        }

        // For a token "abc", a script identifier "x" maps to "messageBus_internal_abc_x", so
        // scripts cannot name addresses outside their own prefix.
        baseIdentifier = "messageBus_internal_" + tmpUser.token() + "_";
    }

    public void registerHandler(String identifier, JSObject handler) {
        if (identifier == null || identifier.isEmpty()) {
            throw new IllegalArgumentException("registerHandler requires a valid string for the first parameter.");
        }
        if (handler == null || handler.isFunction() == false) {
            throw new IllegalArgumentException("registerHandler requires a valid function for the second parameter.");
        }

        final String finalIdentifier = baseIdentifier + identifier;

        // Each delivery is queued through evaluateAsync, and the script function receives the
        // message wrapped as a MessageObject, with null as its this value.
        Handler<Message> messageHandler = (Message message) -> {
            context.evaluateAsync(() -> handler.call(null, constructJSObject(MessageObject.class, message)));
        };
        registeredHandlers.put(finalIdentifier, messageHandler);
        eventBus.registerHandler(finalIdentifier, messageHandler);
    }

    public void unregisterHandler(String identifier) {
        if (identifier == null || identifier.isEmpty()) {
            throw new IllegalArgumentException("unregisterHandler requires a valid string for the first parameter.");
        }

        final String finalIdentifier = baseIdentifier + identifier;

        // Identifiers that were never registered through this object are ignored without an error.
        if (registeredHandlers.containsKey(finalIdentifier)) {
            Handler<Message> handler = registeredHandlers.get(finalIdentifier);
            eventBus.unregisterHandler(finalIdentifier, handler);
            registeredHandlers.remove(finalIdentifier, handler);
        }
    }

    /**
     * Measures characters of toString(), not bytes, against 1024 * 1000 = 1,024,000, so a
     * 1,024,001-character string is rejected; callers must reject null first, because toString is
     * called unconditionally.
     */
    protected static void checkMessageSize(Object message) {
        if (message.toString().length() > 1024 * 1000) {
            throw new IllegalArgumentException("Your MessageBus messages cannot be bigger than 1024 Kilobytes. This is for performance.");
        }
    }

    public void publish(String identifier, Object message) {
        if (identifier == null || identifier.isEmpty()) {
            throw new IllegalArgumentException("publish requires a valid string for the first parameter.");
        }
        if (message == null) {
            throw new IllegalArgumentException("publish requires a valid object for the second parameter.");
        }
        checkMessageSize(message);

        final String finalIdentifier = baseIdentifier + identifier;

        eventBus.publish(finalIdentifier, message);
    }

    public void send(String identifier, Object message, JSObject replyHandler, Number timeout) {
        if (identifier == null || identifier.isEmpty()) {
            throw new IllegalArgumentException("send requires a valid string for the first parameter.");
        }
        if (message == null) {
            throw new IllegalArgumentException("send requires a valid object for the second parameter.");
        }
        checkMessageSize(message);

        final String finalIdentifier = baseIdentifier + identifier;

        if (replyHandler != null) {
            if (replyHandler.isFunction() == false) {
                throw new IllegalArgumentException("send requires a valid function for the third parameter.");
            }

            // The default is 5000 when no timeout is given; a fractional value is truncated by
            // intValue, so 2.9 becomes 2.
            int finalTimeout = 5000;
            if (timeout != null) {
                finalTimeout = timeout.intValue();
            }

            // A timeout of zero or less skips the timer, and the reply handler then runs only if a
            // reply arrives.
            if (finalTimeout > 0) {
                // When the timer fires, the script callback receives false instead of a message;
                // the reply path below cancels this timer by its id.
                long timeoutTimer = cluster().async().setTimer(finalTimeout, (Long timerId) -> {
                    context().evaluateAsync(() -> replyHandler.call(null, false));
                });

                eventBus.send(finalIdentifier, message, (Message reply) -> {
                    cluster().async().cancelTimer(timeoutTimer);
                    context.evaluateAsync(() -> replyHandler.call(null, constructJSObject(MessageObject.class, reply)));
                });
            } else {
                eventBus.send(finalIdentifier, message, (Message reply) -> {
                    context.evaluateAsync(() -> replyHandler.call(null, constructJSObject(MessageObject.class, reply)));
                });
            }
        } else {
            // Without a reply handler the message is sent with no reply tracking at all.
            eventBus.send(finalIdentifier, message);
        }
    }

    @Override
    protected void cleanup() {
        // Unregisters every tracked address and handler pair from the bus first, then empties the
        // map in a separate step.
        Iterator<String> iterator = registeredHandlers.keySet().iterator();
        while (iterator.hasNext()) {
            String identifier = iterator.next();
            Handler<Message> handler = registeredHandlers.get(identifier);

            eventBus.unregisterHandler(identifier, handler);
        }
        registeredHandlers.clear();
    }

    @Override
    public String toString() {
        return "[object MessageBus]";
    }
}
