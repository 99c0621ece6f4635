/*
 * Writes one double preference as a two-argument suspend lambda. The key must be non-null here,
 * unlike in the boolean and long versions. On first run it resolves the data store from
 * plugin.context and submits a SetDoubleTransform through updateData. A resume at label 1 only
 * rethrows a failed result, and every completed path returns Unit.
 */
package unnamed

import android.content.Context

class SetDoubleLambda(
    val key: String,
    val plugin: PreferencesPlugin,
    val value: Double,
    completion: CoroutineContinuation?,
) : SuspendLambdaBase(2, completion), Callable2 {
    var label = 0

    override fun invoke(first: Any?, second: Any?): Any? {
        val scope = first as CoroutineScopeHandle?
        return (create(second as CoroutineContinuation?, scope) as SetDoubleLambda).invokeSuspend(UnitValue.INSTANCE)
    }

    /**
     * The scope argument is dropped, and only key, plugin and value carry over to the new
     * instance.
     */
    override fun create(completion: CoroutineContinuation?, argument: Any?): CoroutineContinuation {
        return SetDoubleLambda(key, plugin, value, completion)
    }

    override fun invokeSuspend(result: Any?): Any? {
        val label = this.label
        if (label != 0) {
            if (label != 1) {
                ErrorHelper.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
            ResultChecks.throwOnFailure(result)
        } else {
            ResultChecks.throwOnFailure(result)
            val preferenceKey = PreferenceKey(key)
            val context: Context? = plugin.context
            // Without a context no store lookup or write happens.
            if (context == null) {
                PropertyChecks.uninitialized("context")
                throw NullPointerException()
            }
            val store = PreferencesStoreAccess.dataStoreOf(context)
            val transform = SetDoubleTransform(preferenceKey, value, null)
            // Setting label 1 first sends a resumed call to the failure check rather than to a
            // second write.
            this.label = 1
            val edit = EditTransform(transform, null, 1)
            val outcome = (store as MultiDelegate).updateData(edit, this)
            val suspended = CoroutineState.COROUTINE_SUSPENDED
            if (outcome === suspended) {
                return suspended
            }
        }
        return UnitValue.INSTANCE
    }
}
