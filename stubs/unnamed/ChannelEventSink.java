// Stand-in for the Flutter engine's EventChannel.EventSink: where a stream's events go.
package unnamed;

public interface ChannelEventSink {
    void success(Object event);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void endOfStream();
}
