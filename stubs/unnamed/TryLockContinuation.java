// Stand-in for the compiler-made frame of ProcessCoordinator.tryLock: resuming it runs tryLock
// again with the high bit of label set.
package unnamed;

public final class TryLockContinuation extends BaseContinuation {
    public final ProcessCoordinator coordinator;
    public int label;
    public Object result;
    public SuspendMutex mutex;
    public boolean locked;

    public TryLockContinuation(ProcessCoordinator coordinator, BaseContinuation completion) {
        super(completion);
        this.coordinator = coordinator;
    }

    @Override
    public Object invokeSuspend(Object result) {
        this.result = result;
        this.label |= Integer.MIN_VALUE;
        // A resumed frame only finishes, so the block passed here is never run.
        return coordinator.tryLock((locked, frame) -> null, this);
    }
}
