// Stand-in for the Flutter engine's MethodChannel: a named channel on the messenger.
package unnamed;

public final class PlatformChannel {
    private final DartMessenger messenger;
    private final String name;

    public PlatformChannel(DartMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setHandler(MethodCallHandler handler) {
        messenger.handlers.put(name, handler);
    }

    /** Calls method on the Dart side; callback, when given, gets Dart's reply. */
    public void invoke(String method, Object arguments, ChannelResult callback) {
        messenger.toDart(name, new MethodCall(method, arguments), callback);
    }
}
