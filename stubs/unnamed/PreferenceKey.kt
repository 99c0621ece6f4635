// Stand-in for the preferences library's key.
package unnamed

data class PreferenceKey(val name: String?)
