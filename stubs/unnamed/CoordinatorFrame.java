// Stand-in for what the compiler-made frames of ProcessCoordinator's calls share: resuming one
// runs the call again with the high bit of label set, so it carries on from the saved label.
package unnamed;

public abstract class CoordinatorFrame extends BaseContinuation {
    public final ProcessCoordinator coordinator;
    public int label;
    public Object result;
    public SuspendMutex mutex;

    protected CoordinatorFrame(ProcessCoordinator coordinator, BaseContinuation completion) {
        super(completion);
        this.coordinator = coordinator;
    }

    @Override
    public Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        return resume();
    }

    /** Runs the call again with this frame. */
    protected abstract Object resume();
}
