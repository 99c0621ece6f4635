/*
 * Reacts to the TV framework broadcast that a watch next program stopped being browsable. It
 * records that program's id as removed in WatchNextStore on a new thread and finishes the pending
 * broadcast result when done.
 */
package com.solnovia.app.watchnext;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import unnamed.RemovalTask;

public final class WatchNextReceiver extends BroadcastReceiver {
    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        if (!"android.media.tv.action.WATCH_NEXT_PROGRAM_BROWSABLE_DISABLED".equals(intent.getAction())) {
            return;
        }
        // A missing extra yields -1, and the check below drops it along with any other negative
        // id.
        long programId = intent.getLongExtra("android.media.tv.extra.WATCH_NEXT_PROGRAM_ID", -1L);
        if (programId < 0) {
            return;
        }
        // Keep the broadcast alive while the removal is stored off the main thread.
        new Thread(new RemovalTask(context, programId, goAsync())).start();
    }

    public static void registerRemoval(Context context, long programId, BroadcastReceiver.PendingResult pendingResult) {
        try {
            new WatchNextStore(context).registarRemovido$android_app_diretoRelease(programId);
        } catch (Throwable th) {
            try {
                Log.w("VibeWatchNext", "registar remoção falhou", th);
            } finally {
                // Because finish sits in a finally block, the broadcast is released even if
                // logging throws.
                pendingResult.finish();
            }
            return;
        }
        pendingResult.finish();
    }
}
