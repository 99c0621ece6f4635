// Stand-in for the Flutter engine's binary messenger. It holds the channels that the Android side
// registers, and its public calls are the Dart side's part: call a method on a channel and get the
// reply, listen to a stream channel, and receive the calls that Android makes with
// PlatformChannel.invoke. Everything runs on the calling thread, as messages do on Flutter's
// platform thread.
package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class DartMessenger {
    final Map<String, MethodCallHandler> handlers = new HashMap<>();
    final Map<String, ChannelStreamHandler> streams = new HashMap<>();
    private final Map<String, MethodCallHandler> dartHandlers = new HashMap<>();

    /**
     * Dart calls method on channel; reply gets success, error or notImplemented, now or later. A
     * handler that throws answers error "error", as Flutter's channels do.
     */
    public void call(String channel, String method, Object arguments, ChannelResult reply) {
        MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        } catch (RuntimeException e) {
            reply.error("error", e.getMessage(), null);
        }
    }

    /** Dart listens to a stream channel; its events reach events. */
    public void listen(String channel, Object arguments, ChannelEventSink events) {
        ChannelStreamHandler handler = streams.get(channel);
        if (handler == null) {
            events.error("error", "No active stream to listen to: " + channel, null);
        } else {
            // A second listen here leaves the first sink open; Flutter's event channel cancels the
            // active stream first.
            handler.onListen(arguments, new ChannelEventSinkImpl(events));
        }
    }

    /** Dart stops listening to a stream channel. */
    public void cancel(String channel, Object arguments) {
        ChannelStreamHandler handler = streams.get(channel);
        // Here onCancel runs whether or not a stream is active; Flutter's event channel answers an
        // error when none is.
        if (handler != null) handler.onCancel(arguments);
    }

    /** Dart's own handler for the calls that Android makes on channel. */
    public void setDartHandler(String channel, MethodCallHandler handler) {
        dartHandlers.put(channel, handler);
    }

    void toDart(String channel, MethodCall call, ChannelResult callback) {
        MethodCallHandler handler = dartHandlers.get(channel);
        ChannelResult reply = callback != null ? callback : NO_REPLY;
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(call, reply);
        }
    }

    private static final ChannelResult NO_REPLY = new ChannelResult() {
        @Override public void success(Object result) {}
        @Override public void error(String errorCode, String errorMessage, Object errorDetails) {}
        @Override public void notImplemented() {}
    };
}
