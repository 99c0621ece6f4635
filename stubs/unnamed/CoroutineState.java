// Stand-in for the coroutine core's intrinsics: the marker a suspended call returns.
package unnamed;

public final class CoroutineState {
    public static final Object COROUTINE_SUSPENDED = new Object() {
        @Override public String toString() {
            return "COROUTINE_SUSPENDED";
        }
    };

    private CoroutineState() {}
}
