/*
 * Holds a lazily created singleton bound to the shared ResourceManager, applies tint information
 * to drawables, and serves drawables through that manager under this instance's lock.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.Log;

public final class DrawableManager {
    public static DrawableManager instance;
    public ResourceManager delegate;
    public static final PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    /**
     * Runs under the class lock, so only the first call creates the instance. The hooks are set
     * while holding the ResourceManager's own monitor.
     */
    public static synchronized void install() {
        if (instance == null) {
            DrawableManager drawableManager = new DrawableManager();
            instance = drawableManager;
            drawableManager.delegate = ResourceManager.get();
            ResourceManager resourceManager = instance.delegate;
            DrawableHooks hooks = new DrawableHooks();
            synchronized (resourceManager) {
                resourceManager.hooks = hooks;
            }
        }
    }

    public static void tintDrawable(Drawable drawable, TintInfo tintInfo, int[] state) {
        PorterDuff.Mode mode = ResourceManager.DEFAULT_MODE;
        // If mutating produces a different object, tinting that object would not affect the
        // caller's drawable, so the method logs and returns without changing it.
        if (DrawableUtils.canSafelyMutate(drawable) && drawable.mutate() != drawable) {
            Log.d("ResourceManagerInternal", "Mutated drawable is not the same instance as the input.");
            return;
        }
        boolean z = tintInfo.hasTintList;
        if (!z && !tintInfo.hasTintMode) {
            drawable.clearColorFilter();
            return;
        }
        PorterDuffColorFilter porterDuffColorFilterF = null;
        ColorStateList colorStateList = z ? tintInfo.tintList : null;
        PorterDuff.Mode mode2 = tintInfo.hasTintMode ? tintInfo.tintMode : ResourceManager.DEFAULT_MODE;
        // A filter is built only when a tint list exists. With only a tint mode, the filter stays
        // null and setColorFilter clears it. A state that matches no entry in the list gets colour
        // 0.
        if (colorStateList != null && mode2 != null) {
            porterDuffColorFilterF = ResourceManager.createTintFilter(colorStateList.getColorForState(state, 0), mode2);
        }
        drawable.setColorFilter(porterDuffColorFilterF);
    }

    public final synchronized Drawable getDrawable(Context context, int i) {
        return this.delegate.getDrawable(context, i);
    }
}
