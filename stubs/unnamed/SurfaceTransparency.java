// Stand-in for the Flutter engine's TransparencyMode.
package unnamed;

public enum SurfaceTransparency { opaque, transparent }
