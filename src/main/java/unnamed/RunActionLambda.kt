/*
 * Runs a SuspendAction as a one-argument suspend lambda and returns whatever it yields, passing
 * COROUTINE_SUSPENDED through unchanged.
 */
package unnamed

class RunActionLambda(
    val action: SuspendAction,
    completion: CoroutineContinuation?,
) : SuspendLambdaBase(1, completion), Callable1 {
    var label = 0

    override fun invoke(value: Any?): Any? {
        val completion = value as CoroutineContinuation?
        return RunActionLambda(action, completion).invokeSuspend(UnitValue.INSTANCE)
    }

    override fun invokeSuspend(result: Any?): Any? {
        val label = this.label
        if (label != 0) {
            if (label == 1) {
                ResultChecks.throwOnFailure(result)
                return result
            }
            ErrorHelper.illegalState("call to 'resume' before 'invoke' with coroutine")
            return null
        }
        ResultChecks.throwOnFailure(result)
        // The label becomes 1 before run, so a later resume returns the resumed result after
        // checking it for failure.
        this.label = 1
        val outcome = action.run(this)
        val suspended = CoroutineState.COROUTINE_SUSPENDED
        if (outcome === suspended) {
            return suspended
        }
        return outcome
    }
}
