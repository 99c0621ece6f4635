// Stand-in for appcompat's resource manager (not served from Maven Central): the shared instance,
// its hooks, the default tint mode, tint filters and drawable loading.
package unnamed;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

public final class ResourceManager {
    public static final PorterDuff.Mode DEFAULT_MODE = PorterDuff.Mode.SRC_IN;
    private static ResourceManager instance;

    public DrawableHooks hooks;

    public static synchronized ResourceManager get() {
        if (instance == null) instance = new ResourceManager();
        return instance;
    }

    public static PorterDuffColorFilter createTintFilter(int color, PorterDuff.Mode mode) {
        return new PorterDuffColorFilter(color, mode);
    }

    public synchronized Drawable getDrawable(Context context, int resId) {
        // Loads the drawable directly, without the compat loading and hook tinting of appcompat's
        // resource manager.
        return context.getDrawable(resId);
    }
}
