// Stand-in for the data store handle: it hands its calls on to the store it delegates to.
package unnamed

class MultiDelegate(val kind: Int, val target: Any?) {
    /** Edits the target store's data with transform; COROUTINE_SUSPENDED while its lock is busy. */
    fun updateData(transform: Callable2, continuation: BaseContinuation?): Any? =
        (target as StoreImpl).updateData(transform, continuation)
}
