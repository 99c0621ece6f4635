/*
 * Forwards installer session status broadcasts carrying ACAO_ESTADO to the most recently
 * constructed InstaladorPlugin, or only logs the extras' keys when no plugin is registered.
 */
package com.solnovia.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Recebe o estado da sessão de instalação (ver [InstaladorPlugin]).
 */
public final class InstaladorReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context contexto, Intent intent) {
        if (!InstaladorPlugin.ACAO_ESTADO.equals(intent.getAction())) return;
        // Each InstaladorPlugin constructor sets this static field, so it holds the latest
        // instance and is null until one exists.
        InstaladorPlugin instalador = InstaladorPlugin.Companion.getAtual();
        if (instalador == null) {
            // Nenhum plugin ativo: só regista.
            Log.w("VibeInstalador", "estado da instalação sem app aberta: "
                    + (intent.getExtras() != null ? intent.getExtras().keySet() : null));
            return;
        }
        instalador.aoEstado(contexto, intent);
    }
}
