/*
 * Walks items inside a two-argument suspend lambda and keeps its progress in fields, so a resumed
 * call continues where it left off. invoke builds a fresh copy through create, which stores the
 * first argument in state, and runs it from label 0. Label 0 starts a new iterator over items and
 * takes collected as the pending list. Labels 1 and 2 restore the iterator and list that were
 * saved before the body last left.
 */
package unnamed

class ItemLoopLambda(
    val items: List<*>,
    val collected: ArrayList<Any?>,
    completion: CoroutineContinuation?,
) : SuspendLambdaBase(2, completion), Callable2 {
    var iterator: Iterator<*>? = null
    var data: Any? = null
    var label = 0
    /**
     * Holds the invoke argument until the first run, then the pending list. Label 0 reads the
     * argument before the field is overwritten.
     */
    var state: Any? = null

    override fun invoke(first: Any?, second: Any?): Any? {
        return (create(second as CoroutineContinuation?, first) as ItemLoopLambda).invokeSuspend(UnitValue.INSTANCE)
    }

    override fun create(completion: CoroutineContinuation?, argument: Any?): CoroutineContinuation {
        val lambda = ItemLoopLambda(items, collected, completion)
        lambda.state = argument
        return lambda
    }

    @Suppress("UNCHECKED_CAST")
    override fun invokeSuspend(result: Any?): Any? {
        var value = result
        val label = this.label
        val iterator: Iterator<*>?
        val pending: MutableList<Any?>
        if (label != 0) {
            if (label != 1) {
                if (label != 2) {
                    ErrorHelper.illegalState("call to 'resume' before 'invoke' with coroutine")
                    return null
                }
                iterator = this.iterator
                pending = this.state as MutableList<Any?>
                ResultChecks.throwOnFailure(value)
            } else {
                val saved = this.data
                iterator = this.iterator
                pending = this.state as MutableList<Any?>
                ResultChecks.throwOnFailure(value)
                // A true result adds an ItemCleanupLambda to the pending list and saves progress
                // under label 2. A false result restores the value saved in data and goes on to
                // the next item.
                if (value as Boolean) {
                    pending.add(ItemCleanupLambda(1, null))
                    this.state = pending
                    this.iterator = iterator
                    this.data = null
                    this.label = 2
                    throw NullPointerException()
                }
                value = saved
            }
        } else {
            ResultChecks.throwOnFailure(value)
            value = this.state
            iterator = items.iterator()
            pending = collected
        }
        // When the iterator is exhausted, the current value is returned. That is the initial state
        // on a first pass, or the value restored from data at label 1.
        if (!iterator!!.hasNext()) {
            return value
        }
        // Only null items are expected here.
        if (iterator.next() != null) {
            throw ClassCastException()
        }
        this.state = pending
        this.iterator = iterator
        this.data = value
        this.label = 1
        throw NullPointerException()
    }
}
