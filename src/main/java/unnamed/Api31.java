/*
 * Sets an install session's parameters so no user action is required, a call that exists from
 * Android 12 (S) on, so callers check the version first.
 */
package unnamed;

import android.content.pm.PackageInstaller;

/** Ajustes da sessão de instalação que só existem a partir do Android 12 (S). */
public final class Api31 {
    private Api31() {}

    /** Uma atualização do próprio app dispensa a confirmação quando o sistema o permite. */
    public static void ajustarParametros(PackageInstaller.SessionParams parametros) {
        parametros.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
