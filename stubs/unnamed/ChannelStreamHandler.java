// Stand-in for the Flutter engine's EventChannel.StreamHandler.
package unnamed;

public interface ChannelStreamHandler {
    void onListen(Object arguments, ChannelEventSink events);

    void onCancel(Object arguments);
}
