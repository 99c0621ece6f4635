// Stand-in for the preferences data store (androidx DataStore, which no registry here serves):
// one file per context, read on every readState and rewritten on every updateData, both under
// the coordinator's lock; each write adds one to the coordinator's count.
package unnamed

import android.content.Context
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.concurrent.atomic.AtomicInteger

class StoreImpl(context: Context) {
    private val file = File(context.filesDir, "datastore/preferences.store")
    private val coordinator = ProcessCoordinator(file.path)

    fun coordinator(): ProcessCoordinator = coordinator

    fun updateData(transform: Callable2, continuation: BaseContinuation?): Any? =
        coordinator.lock(Callable1 { frame ->
            val novo = transform.invoke(read(), frame) as StoreState
            file.parentFile?.mkdirs()
            // Java serialization written straight into the store file, where androidx DataStore
            // writes a scratch file and then renames it into place.
            ObjectOutputStream(file.outputStream()).use { it.writeObject(LinkedHashMap(novo.values)) }
            (coordinator.counter.value as AtomicInteger).incrementAndGet()
            novo
        }, continuation)

    private fun read(): StoreState {
        if (!file.exists()) return StoreState(LinkedHashMap())
        @Suppress("UNCHECKED_CAST")
        return ObjectInputStream(file.inputStream()).use { StoreState(it.readObject() as MutableMap<String?, Any?>) }
    }

    companion object {
        /** The stored state; with requireLock, read under the coordinator's lock. */
        @JvmStatic
        fun readState(store: StoreImpl, requireLock: Boolean, continuation: BaseContinuation?): Any? =
            if (requireLock) store.coordinator.lock(Callable1 { store.read() }, continuation) else store.read()
    }
}
