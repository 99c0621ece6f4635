/*
 * Builds the Android 13 ResolveInfoFlags object for MATCH_ALL, for PackageManager queries that
 * take flags in that form.
 */
package unnamed;

import android.content.pm.PackageManager;

/** Flags de consulta do PackageManager na forma do Android 13 (TIRAMISU). */
public final class ResolveInfoFlagsCompat {
    private ResolveInfoFlagsCompat() {}

    public static PackageManager.ResolveInfoFlags matchAll() {
        return PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_ALL);
    }
}
