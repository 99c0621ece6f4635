/*
 * Wraps two Android 13 calls: marking a session's package source as a downloaded file, and reading
 * EXTRA_INTENT with the typed getParcelableExtra; callers must be on TIRAMISU or later.
 */
package unnamed;

import android.content.Intent;
import android.content.pm.PackageInstaller;

/** Chamadas que só existem a partir do Android 13 (TIRAMISU). */
public final class Api33 {
    private Api33() {}

    /** O APK foi transferido pelo próprio app. */
    public static void ajustarParametros(PackageInstaller.SessionParams parametros) {
        parametros.setPackageSource(PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE);
    }

    /** O Intent de confirmação que o instalador do sistema pôs no estado. */
    public static Intent intentExtra(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }
}
