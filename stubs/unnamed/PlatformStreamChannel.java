// Stand-in for the Flutter engine's EventChannel: a named stream on the messenger.
package unnamed;

public final class PlatformStreamChannel {
    private final DartMessenger messenger;
    private final String name;

    public PlatformStreamChannel(DartMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(ChannelStreamHandler handler) {
        messenger.streams.put(name, handler);
    }
}
