// Stand-in for the suspend action that RunActionLambda runs: returns its value, or
// CoroutineState.COROUTINE_SUSPENDED and resumes the continuation later.
package unnamed;

public interface SuspendAction {
    Object run(CoroutineContinuation continuation);
}
