// Stand-in for the Kotlin runtime's check of a lateinit property read before it was set.
package unnamed;

public final class PropertyChecks {
    private PropertyChecks() {}

    public static void uninitialized(String propertyName) {
        // Kotlin throws UninitializedPropertyAccessException here, not IllegalStateException.
        throw new IllegalStateException("lateinit property " + propertyName + " has not been initialized");
    }
}
