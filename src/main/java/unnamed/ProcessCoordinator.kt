/*
 * Wraps a SuspendMutex with two entry points that run a caller's block under the lock and release
 * it afterwards. A call may return COROUTINE_SUSPENDED and later be re-entered with the same
 * frame. lock waits for the mutex, runs the block and unlocks on both normal and failing
 * completion. tryLock never waits, tells the block whether it got the lock and unlocks only in
 * that case. Each method keeps its progress in its own continuation frame through a label field.
 */
package unnamed

import java.util.concurrent.atomic.AtomicInteger

class ProcessCoordinator(name: String) {
    val mutex = SuspendMutex()
    /**
     * currentCount casts the holder's value to AtomicInteger, so any other content makes it throw
     * ClassCastException.
     */
    val counter = ValueHolder(4)
    val delegate = MultiDelegate(22, DelegateLambda(2, null))

    fun currentCount(): Int = (counter.value as AtomicInteger).get()

    /** Runs [block] while holding [mutex], waiting for the lock if needed. */
    fun lock(block: Callable1, continuation: BaseContinuation?): Any? {
        // The high bit of the label marks a frame that is being resumed.
        val frame: LockContinuation
        // A matching frame with the bit set is reused after the bit is cleared, e.g. Int.MIN_VALUE
        // + 1 becomes 1 and resumes in the wait branch. Any other continuation is wrapped in a new
        // frame.
        if (continuation is LockContinuation && (continuation.label and Int.MIN_VALUE) != 0) {
            continuation.label = continuation.label - Int.MIN_VALUE
            frame = continuation
        } else {
            frame = LockContinuation(this, continuation)
        }
        var result = frame.result
        val suspended = CoroutineState.COROUTINE_SUSPENDED
        var action = block
        val held: SuspendMutex
        when (frame.label) {
            // The block and mutex are stored in the frame before locking, because a suspended lock
            // comes back through label 1 with only the frame's fields.
            0 -> {
                ResultChecks.throwOnFailure(result)
                frame.saved = action
                held = mutex
                frame.mutex = held
                frame.label = 1
                if (held.lock(frame) === suspended) {
                    return suspended
                }
            }
            // The lock was granted while suspended. The block and mutex are restored, and control
            // falls through to run the block.
            1 -> {
                held = frame.mutex
                action = frame.saved as Callable1
                ResultChecks.throwOnFailure(result)
            }
            // The block finished after suspending. The mutex was moved into saved, so it is
            // released here whether the result is a failure or not.
            2 -> {
                held = frame.saved as SuspendMutex
                try {
                    ResultChecks.throwOnFailure(result)
                } catch (e: Throwable) {
                    held.unlock(null)
                    throw e
                }
                held.unlock(null)
                return result
            }
            else -> {
                ErrorHelper.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
        // The mutex moves into saved and the label becomes 2 before the block runs, so a resume
        // after the block suspends can find the lock to release.
        try {
            frame.saved = held
            frame.mutex = null
            frame.label = 2
            result = action.invoke(frame)
            if (result === suspended) {
                return suspended
            }
        } catch (e: Throwable) {
            // A block that throws right away still releases the lock before the exception
            // propagates.
            held.unlock(null)
            throw e
        }
        held.unlock(null)
        return result
    }

    /** Runs [block] with whether the lock could be taken at once; unlocks only if it was taken. */
    fun tryLock(block: Callable2, continuation: BaseContinuation?): Any? {
        val frame: TryLockContinuation
        if (continuation is TryLockContinuation && (continuation.label and Int.MIN_VALUE) != 0) {
            continuation.label = continuation.label - Int.MIN_VALUE
            frame = continuation
        } else {
            frame = TryLockContinuation(this, continuation)
        }
        var result = frame.result
        val locked: Boolean
        val held: SuspendMutex
        when (frame.label) {
            0 -> {
                ResultChecks.throwOnFailure(result)
                held = mutex
                // tryLock does not wait. locked records whether this call owns the mutex, and only
                // then is it unlocked later.
                locked = held.tryLock()
                try {
                    frame.mutex = held
                    frame.locked = locked
                    frame.label = 1
                    // The block receives locked as its first argument and decides on its own what
                    // to do without the lock.
                    result = block.invoke(locked, frame)
                } catch (e: Throwable) {
                    if (locked) {
                        held.unlock(null)
                    }
                    throw e
                }
                val suspended = CoroutineState.COROUTINE_SUSPENDED
                if (result === suspended) {
                    return suspended
                }
            }
            // The block suspended and was resumed, so locked and the mutex come back from the
            // frame.
            1 -> {
                locked = frame.locked
                held = frame.mutex
                try {
                    ResultChecks.throwOnFailure(result)
                } catch (e: Throwable) {
                    if (locked) {
                        held.unlock(null)
                    }
                    throw e
                }
            }
            else -> {
                ErrorHelper.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
        // Both labels reach this exit, and the lock is released only if this call took it.
        if (locked) {
            held.unlock(null)
        }
        return result
    }
}
