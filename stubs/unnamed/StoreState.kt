// Stand-in for the data store's state: the stored preferences by key name.
package unnamed

open class StoreState(val values: MutableMap<String?, Any?>)

/** A read that failed, with the coordinator's count at that moment. */
class ReadFailure(val failure: Throwable?, val count: Int) : StoreState(LinkedHashMap())
