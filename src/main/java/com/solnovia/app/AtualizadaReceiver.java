package com.solnovia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Reabre o app logo depois de o pacote ter sido substituído por uma
 * atualização.
 */
public final class AtualizadaReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context contexto, Intent intent) {
        Intent abrir;
        // Only this app's own package-replaced broadcast is acted on; any other action returns at
        // once.
        if (!"android.intent.action.MY_PACKAGE_REPLACED".equals(intent.getAction())) return;

        abrir = contexto.getPackageManager()
                .getLaunchIntentForPackage(contexto.getPackageName());
        if (abrir == null) {
            // Android TV: sem launcher normal, tenta o leanback.
            abrir = contexto.getPackageManager()
                    .getLeanbackLaunchIntentForPackage(contexto.getPackageName());
        }
        if (abrir == null) return;

        try {
            // A receiver has no task of its own, so NEW_TASK is required; a refused launch is only
            // logged.
            contexto.startActivity(abrir.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            Log.w("VibeInstalador", "não foi possível reabrir depois de atualizar", e);
        }
    }
}
