// Stand-ins for the preferences library's edit lambdas, as the fragments build them: EditTransform
// applies one write to a copy of the state and returns the copy; each Set*Transform writes its
// value under its key.
package unnamed

class EditTransform(val transform: Callable2, completion: CoroutineContinuation?, val variant: Int) : Callable2 {
    override fun invoke(first: Any?, second: Any?): Any? {
        val copia = StoreState(LinkedHashMap((first as StoreState).values))
        transform.invoke(copia, second)
        return copia
    }
}

open class SetValueTransform(val key: PreferenceKey, val value: Any?) : Callable2 {
    override fun invoke(first: Any?, second: Any?): Any? {
        (first as StoreState).values[key.name] = value
        return UnitValue.INSTANCE
    }
}

class SetBooleanTransform(key: PreferenceKey, value: Boolean, completion: CoroutineContinuation?) :
    SetValueTransform(key, value)

class SetDoubleTransform(key: PreferenceKey, value: Double, completion: CoroutineContinuation?) :
    SetValueTransform(key, value)

class SetLongTransform(key: PreferenceKey, value: Long, completion: CoroutineContinuation?) :
    SetValueTransform(key, value)
