// Stand-in for the Flutter engine's MethodCallHandler: answers the calls made on one channel.
package unnamed;

public interface MethodCallHandler {
    void onMethodCall(MethodCall call, ChannelResult result);
}
