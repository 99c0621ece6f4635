// Stand-in for appcompat's drawable hooks, which DrawableManager installs into the resource
// manager; none of their members is called here.
package unnamed;

public final class DrawableHooks {
}
