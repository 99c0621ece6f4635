// Stand-in for the companion of the lifecycle library's Lifecycle.Event; nothing calls its members.
package unnamed;

public final class LifecycleEventCompanion {
}
