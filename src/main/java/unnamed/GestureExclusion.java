/*
 * Clears every system gesture exclusion rect on a view by setting an empty list; the call needs
 * Android 10 or later.
 */
package unnamed;

import android.view.View;

import java.util.Collections;

/** Exclusão dos gestos do sistema (Android 10+). */
public final class GestureExclusion {
    private GestureExclusion() {}

    /** Deixa a view sem zonas excluídas. */
    public static void clear(View view) {
        view.setSystemGestureExclusionRects(Collections.emptyList());
    }
}
