// Stand-in for the coroutine core the library fragments were compiled against (kotlin.coroutines'
// Continuation): something that can be resumed with a value, or with a ResultChecks.Failure.
package unnamed;

public interface CoroutineContinuation {
    void resumeWith(Object result);
}
