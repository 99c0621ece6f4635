// Stand-in for the compiler-made frame of ProcessCoordinator.tryLock.
package unnamed;

public final class TryLockContinuation extends CoordinatorFrame {
    public boolean locked;

    public TryLockContinuation(ProcessCoordinator coordinator, BaseContinuation completion) {
        super(coordinator, completion);
    }

    @Override
    protected Object resume() {
        // A resumed frame only finishes, so the block passed here is never run.
        return coordinator.tryLock((locked, frame) -> null, this);
    }
}
