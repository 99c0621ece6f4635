// Stand-in for the compiler-made frame of ProcessCoordinator.lock.
package unnamed;

public final class LockContinuation extends CoordinatorFrame {
    public Object saved;

    public LockContinuation(ProcessCoordinator coordinator, BaseContinuation completion) {
        super(coordinator, completion);
    }

    @Override
    protected Object resume() {
        // A resumed frame takes its block from saved, so the one passed here is never run.
        return coordinator.lock(ignored -> null, this);
    }
}
