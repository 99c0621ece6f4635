// Stand-in for the compiler-made frame of ProcessCoordinator.lock: resuming it runs lock again
// with the high bit of label set, so lock carries on from the saved label.
package unnamed;

public final class LockContinuation extends BaseContinuation {
    public final ProcessCoordinator coordinator;
    public int label;
    public Object result;
    public Object saved;
    public SuspendMutex mutex;

    public LockContinuation(ProcessCoordinator coordinator, BaseContinuation completion) {
        super(completion);
        this.coordinator = coordinator;
    }

    @Override
    public Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        // A resumed frame takes its block from saved, so the one passed here is never run.
        return coordinator.lock(ignored -> null, this);
    }
}
