// Stand-in for a suspend lambda that the coordinator keeps in its delegate and never runs: it
// hands back what it is resumed with.
package unnamed;

public final class DelegateLambda extends SuspendLambdaBase {
    public DelegateLambda(int arity, CoroutineContinuation completion) {
        super(arity, completion);
    }

    @Override
    public Object invokeSuspend(Object result) {
        return result;
    }
}
