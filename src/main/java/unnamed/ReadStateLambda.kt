/*
 * Reads a StoreImpl state inside a one-argument suspend lambda and returns it paired with true. A
 * failed read becomes a ReadFailure holding the error and the coordinator's current count, so the
 * caller gets a pair instead of an exception. A read fails when it throws, when the resume result
 * is a failure, or when the value is not a StoreState. The failure is kept in a field so that a
 * resume at label 2 can rebuild the ReadFailure.
 */
package unnamed

import kotlin.Pair as ValuePair

class ReadStateLambda(val store: StoreImpl, completion: CoroutineContinuation?) : SuspendLambdaBase(1, completion), Callable1 {
    var failure: Throwable? = null
    var label = 0

    override fun invoke(value: Any?): Any? {
        val completion = value as CoroutineContinuation?
        return ReadStateLambda(store, completion).invokeSuspend(UnitValue.INSTANCE)
    }

    override fun invokeSuspend(result: Any?): Any? {
        var value = result
        val label = this.label
        val store = this.store
        val suspended = CoroutineState.COROUTINE_SUSPENDED
        // At most one of state or error is set before the pair is built.
        var state: StoreState? = null
        var error: Throwable? = null
        when (label) {
            0 -> {
                ResultChecks.throwOnFailure(value)
                try {
                    this.label = 1
                    // The label is set to 1 before the call, so a resume after a suspended read
                    // goes to the failure check below.
                    value = StoreImpl.readState(store, true, this)
                    if (value === suspended) {
                        return suspended
                    }
                } catch (e: Throwable) {
                    error = e
                }
            }
            1 -> {
                try {
                    ResultChecks.throwOnFailure(value)
                } catch (e: Throwable) {
                    error = e
                }
            }
            2 -> {
                val failure = this.failure
                ResultChecks.throwOnFailure(value)
                // Label 2 resumes with the count as the result value and pairs it with the saved
                // failure.
                return ValuePair(ReadFailure(failure, (value as Number).toInt()), true)
            }
            else -> {
                ErrorHelper.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
        if (error == null) {
            try {
                // A value of the wrong type fails the cast and takes the failure path. A null
                // value passes the cast as a null state.
                state = value as StoreState?
            } catch (e: Throwable) {
                error = e
            }
        }
        // A failed read is reported together with the coordinator's current count.
        if (error != null) {
            val coordinator = store.coordinator()
            this.failure = error
            this.label = 2
            val count: Any = coordinator.currentCount()
            if (count === suspended) {
                return suspended
            }
            state = ReadFailure(error, (count as Number).toInt())
        }
        // The second element is true on success and on failure alike.
        return ValuePair(state, true)
    }
}
