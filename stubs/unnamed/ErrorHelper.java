// Stand-in for the coroutine core's error helper.
package unnamed;

public final class ErrorHelper {
    private ErrorHelper() {}

    public static void illegalState(String message) {
        throw new IllegalStateException(message);
    }
}
