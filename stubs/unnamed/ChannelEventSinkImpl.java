// Stand-in for the Flutter engine's own event sink, the one it hands to onListen: it passes each
// event on to the Dart side's listener until the stream ends.
package unnamed;

public final class ChannelEventSinkImpl implements ChannelEventSink {
    private final ChannelEventSink dart;
    private boolean ended;

    ChannelEventSinkImpl(ChannelEventSink dart) {
        this.dart = dart;
    }

    @Override public void success(Object event) {
        // Only endOfStream stops this sink; Flutter's also stops after cancel.
        if (!ended) dart.success(event);
    }

    @Override public void error(String errorCode, String errorMessage, Object errorDetails) {
        if (!ended) dart.error(errorCode, errorMessage, errorDetails);
    }

    @Override public void endOfStream() {
        if (!ended) dart.endOfStream();
        ended = true;
    }
}
