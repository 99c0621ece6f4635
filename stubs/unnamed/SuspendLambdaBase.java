// Stand-in for the coroutine core's suspend lambda (SuspendLambda): a continuation frame with an
// arity; create makes a fresh frame for one invocation.
package unnamed;

public abstract class SuspendLambdaBase extends BaseContinuation {
    public final int arity;

    protected SuspendLambdaBase(int arity, CoroutineContinuation completion) {
        super(completion);
        this.arity = arity;
    }

    public CoroutineContinuation create(CoroutineContinuation completion, Object argument) {
        throw new UnsupportedOperationException("create(Any?;Continuation) has not been overridden");
    }
}
