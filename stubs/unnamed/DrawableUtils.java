// Stand-in for appcompat's DrawableUtils: on the platform versions this app runs on, every
// drawable can be mutated safely.
package unnamed;

import android.graphics.drawable.Drawable;

public final class DrawableUtils {
    private DrawableUtils() {}

    public static boolean canSafelyMutate(Drawable drawable) {
        return true;
    }
}
