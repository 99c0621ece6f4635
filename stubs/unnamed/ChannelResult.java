// Stand-in for the Flutter engine's MethodChannel.Result: the reply to one call.
package unnamed;

public interface ChannelResult {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
