// Stand-in for the preferences plugin that the setter lambdas belong to: its context and its
// string write.
package unnamed

import android.content.Context

class PreferencesPlugin(var context: Context?) {
    companion object {
        @JvmStatic
        fun setStringValue(plugin: PreferencesPlugin, key: String?, value: String?, continuation: BaseContinuation?): Any? {
            val store = PreferencesStoreAccess.dataStoreOf(plugin.context!!) as MultiDelegate
            return store.updateData(EditTransform(SetValueTransform(PreferenceKey(key), value), null, 1), continuation)
        }
    }
}
