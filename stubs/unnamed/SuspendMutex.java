// Stand-in for the coroutine library's Mutex: lock returns at once when the mutex is free, else it
// queues the caller's continuation and returns COROUTINE_SUSPENDED; unlock hands the lock to the
// first waiter and resumes it.
package unnamed;

import java.util.ArrayDeque;

public final class SuspendMutex {
    private final ArrayDeque<CoroutineContinuation> waiters = new ArrayDeque<>();
    private boolean locked;

    public synchronized Object lock(CoroutineContinuation continuation) {
        if (!locked) {
            locked = true;
            return UnitValue.INSTANCE;
        }
        waiters.add(continuation);
        return CoroutineState.COROUTINE_SUSPENDED;
    }

    public synchronized boolean tryLock() {
        if (locked) return false;
        locked = true;
        return true;
    }

    /**
     * The owner is ignored; kotlinx.coroutines' Mutex throws IllegalStateException when a non-null
     * owner is not the one holding the lock.
     */
    public void unlock(Object owner) {
        CoroutineContinuation next;
        synchronized (this) {
            if (!locked) throw new IllegalStateException("This mutex is not locked");
            next = waiters.poll();
            // With nobody waiting the mutex is free; otherwise it stays locked for the next owner.
            if (next == null) locked = false;
        }
        if (next != null) next.resumeWith(UnitValue.INSTANCE);
    }
}
