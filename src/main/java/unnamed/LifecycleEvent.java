/*
 * Seven lifecycle constants, ON_CREATE through ON_DESTROY plus ON_ANY, with a static companion
 * object.
 */
package unnamed;

public enum LifecycleEvent {
    ON_CREATE, ON_START, ON_RESUME, ON_PAUSE, ON_STOP, ON_DESTROY, ON_ANY;

    public static final LifecycleEventCompanion Companion = new LifecycleEventCompanion();

    LifecycleEvent() {
    }
}
