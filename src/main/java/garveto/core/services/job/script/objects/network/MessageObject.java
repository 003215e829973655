/*
 * Wraps a single received event bus message so that a script can read its body, reply to it and
 * print it. reply follows the same rules as MessageBusObject.send: a size check, an optional reply
 * function, a 5000 default timeout that delivers false, and replies wrapped as new MessageObject
 * instances. body turns JSON bodies into native script values through ScriptUtil.jsonToNative and
 * returns every other body unchanged.
 */
package garveto.core.services.job.script.objects.network;

import garveto.core.services.job.script.ScriptObject;
import garveto.core.services.job.script.ScriptUtil;

import io.jsync.Handler;
import io.jsync.eventbus.Message;
import io.jsync.json.JsonElement;

import java.util.Arrays;

import org.openjdk.nashorn.api.scripting.JSObject;

public class MessageObject extends ScriptObject {

    private Message message;

    public MessageObject(Message message) {
        this.message = message;
    }

    public void reply(Object replyMsg, JSObject replyHandler, Number timeout) {
        // A null reply sends an empty reply and ignores both the handler and the timeout.
        if (replyMsg == null) {
            message.reply();
            return;
        }

        // Uses the same 1,024,000-character limit as publish and send.
        MessageBusObject.checkMessageSize(replyMsg);
        if (replyHandler != null) {
            if (replyHandler.isFunction() == false) {
                throw new IllegalArgumentException("reply requires a valid function for the second parameter.");
            }

            // The default is 5000; zero or a negative value disables the timer, so the handler
            // waits only for a reply.
            int finalTimeout = 5000;
            if (timeout != null) {
                finalTimeout = timeout.intValue();
            }

            if (finalTimeout > 0) {
                // If the timer fires first, the script function receives false.
                long timeoutTimer = cluster().async().setTimer(finalTimeout, (Long timerId) -> {
                    context().evaluateAsync(() -> replyHandler.call(null, false));
                });

                message.reply(replyMsg, new Handler<Message>() {
                    @Override
                    public void handle(Message reply) {
                        cluster().async().cancelTimer(timeoutTimer);
                        context().evaluateAsync(() -> replyHandler.call(null, constructJSObject(MessageObject.class, reply)));
                    }
                });
            } else {
                message.reply(replyMsg, new Handler<Message>() {
                    @Override
                    public void handle(Message reply) {
                        context().evaluateAsync(() -> replyHandler.call(null, constructJSObject(MessageObject.class, reply)));
                    }
                });
            }
        } else {
            message.reply(replyMsg);
        }
    }

    public Object body() {
        Object o = message.body();
        // Only JsonElement bodies are converted; all the other branches return the body as it is.
        if (o instanceof String) {
            return o;
        } else if (o instanceof Number) {
            return o;
        } else if (o instanceof Boolean) {
            return o;
        } else if (o instanceof byte[]) {
            return o;
        } else if (o instanceof JsonElement) {
            return ScriptUtil.jsonToNative((JsonElement) o);
        } else {
            return o;
        }
    }

    @Override
    protected void cleanup() {
    }

    @Override
    public String toString() {
        // A null message, an unhandled body type, or a JSON element that is neither an array nor
        // an object falls through to the placeholder text.
        if (message != null) {
            Object o = message.body();
            if (o instanceof String) {
                return o.toString();
            } else if (o instanceof Number) {
                return o.toString();
            } else if (o instanceof Boolean) {
                return o.toString();
            } else if (o instanceof byte[]) {
                // Renders a byte body as a list of its signed values, for example "[1, -2, 3]".
                return Arrays.toString((byte[]) o);
            } else if (o instanceof JsonElement) {
                JsonElement e = (JsonElement) o;
                if (e.isArray()) {
                    return e.asArray().encode();
                } else if (e.isObject()) {
                    return e.asObject().encode();
                }
            }
        }
        return "[object Message]";
    }
}
