// Stand-in for the preferences library's per-context data store accessor: one store per file.
package unnamed

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

object PreferencesStoreAccess {
    private val stores = ConcurrentHashMap<String, MultiDelegate>()

    @JvmStatic
    fun dataStoreOf(context: Context): Any =
        stores.getOrPut(context.filesDir.path) { MultiDelegate(0, StoreImpl(context)) }
}
