/*
 * One-argument suspend lambda. invoke builds a fresh instance from the given continuation, runs
 * its body once and returns Unit whatever the body produced.
 */
package unnamed

class ItemCleanupLambda(arity: Int, completion: CoroutineContinuation?) : SuspendLambdaBase(arity, completion), Callable1 {
    var label = 0

    override fun invoke(value: Any?): Any? {
        val lambda = ItemCleanupLambda(1, value as CoroutineContinuation?)
        val unit = UnitValue.INSTANCE
        lambda.invokeSuspend(unit)
        return unit
    }

    override fun invokeSuspend(result: Any?): Any? {
        val label = this.label
        // Label 0 is the first run and moves the label to 1. A resume at label 1 rethrows a failed
        // result or finishes with Unit, and any other label is rejected.
        if (label == 0) {
            ResultChecks.throwOnFailure(result)
            this.label = 1
            throw NullPointerException()
        }
        if (label == 1) {
            ResultChecks.throwOnFailure(result)
            return UnitValue.INSTANCE
        }
        ErrorHelper.illegalState("call to 'resume' before 'invoke' with coroutine")
        return null
    }
}
