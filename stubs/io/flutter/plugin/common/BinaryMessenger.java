/*
 * Stand-in for the Flutter engine's BinaryMessenger (the engine is not served here). The channels
 * register their handlers with it; the Dart side's part, played by a runner or a test, calls a
 * method or listens on a channel by name. Values pass as they are, with no codec.
 */
package io.flutter.plugin.common;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            methodHandlers.remove(channel);
        } else {
            methodHandlers.put(channel, handler);
        }
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    /**
     * Calls a method as the Dart side does. A channel without a handler answers notImplemented.
     */
    public Reply invokeMethod(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    /**
     * Listens on an event channel with the given argument; the events arrive in the returned list.
     */
    public List<Object> listen(String channel, Object argument) {
        List<Object> events = new CopyOnWriteArrayList<>();
        streamHandlers.get(channel).onListen(argument, events::add);
        return events;
    }

    /**
     * A method's reply as the Dart side sees it: none yet, a value, an error or notImplemented.
     */
    public static final class Reply implements MethodChannel.Result {
        public volatile boolean answered;
        public volatile Object value;
        public volatile String errorCode;
        public volatile boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
            answered = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            this.errorCode = errorCode;
            answered = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            answered = true;
        }

        @Override
        public String toString() {
            if (!answered) {
                return "no reply yet";
            }
            if (notImplemented) {
                return "notImplemented";
            }
            return errorCode != null ? "error " + errorCode : "success " + value;
        }
    }
}
