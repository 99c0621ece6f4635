// Stand-in for the coroutine core's continuation frame (BaseContinuationImpl): resuming it runs
// invokeSuspend again; a value it returns, or the failure it throws, goes on to its completion,
// unless it suspended once more.
package unnamed;

public abstract class BaseContinuation implements CoroutineContinuation {
    public final CoroutineContinuation completion;

    protected BaseContinuation(CoroutineContinuation completion) {
        this.completion = completion;
    }

    public abstract Object invokeSuspend(Object result);

    @Override
    public void resumeWith(Object result) {
        Object outcome;
        try {
            outcome = invokeSuspend(result);
        } catch (Throwable e) {
            outcome = new ResultChecks.Failure(e);
        }
        if (outcome == CoroutineState.COROUTINE_SUSPENDED) return;
        // A null completion drops the outcome here; Kotlin's BaseContinuationImpl fails on it.
        if (completion != null) completion.resumeWith(outcome);
    }
}
