/*
 * Writes one string preference as a two-argument suspend lambda. The write itself happens in
 * PreferencesPlugin.setStringValue, which receives this lambda as its continuation. invoke
 * discards the scope after the cast and runs a fresh copy built by create.
 */
package unnamed

class SetStringLambda(
    val plugin: PreferencesPlugin,
    val key: String?,
    val value: String?,
    completion: CoroutineContinuation?,
    val variant: Int,
) : SuspendLambdaBase(2, completion), Callable2 {
    var label = 0

    override fun invoke(first: Any?, second: Any?): Any? {
        val scope = first as CoroutineScopeHandle?
        return (create(second as CoroutineContinuation?, scope) as SetStringLambda).invokeSuspend(UnitValue.INSTANCE)
    }

    override fun create(completion: CoroutineContinuation?, argument: Any?): CoroutineContinuation {
        // All variants share one body; any variant other than 0 or 1 is recreated as 2.
        return when (variant) {
            0 -> SetStringLambda(plugin, key, value, completion, 0)
            1 -> SetStringLambda(plugin, key, value, completion, 1)
            else -> SetStringLambda(plugin, key, value, completion, 2)
        }
    }

    /**
     * outcome starts as Unit. It becomes COROUTINE_SUSPENDED when the write suspends, or null for
     * an unknown label. A resume at label 1 returns Unit after the failure check.
     */
    override fun invokeSuspend(result: Any?): Any? {
        var outcome: Any? = UnitValue.INSTANCE
        val suspended = CoroutineState.COROUTINE_SUSPENDED
        val label = this.label
        if (label != 0) {
            if (label == 1) {
                ResultChecks.throwOnFailure(result)
            } else {
                ErrorHelper.illegalState("call to 'resume' before 'invoke' with coroutine")
                outcome = null
            }
        } else {
            ResultChecks.throwOnFailure(result)
            // The label is set to 1 before the call, so a resume skips the write and only checks
            // the result.
            this.label = 1
            if (PreferencesPlugin.setStringValue(plugin, key, value, this) === suspended) {
                outcome = suspended
            }
        }
        return outcome
    }
}
