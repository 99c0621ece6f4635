package com.solnovia.app.watchnext;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;
import unnamed.RemovalTask;

/**
 * Records Watch Next programs that the system reports as no longer browsable.
 */
public final class WatchNextReceiver extends BroadcastReceiver {
    public static void registerRemoval(Context context, long programId, BroadcastReceiver.PendingResult pendingResult) {
        onReceive$lambda$0(context, programId, pendingResult);
    }

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        if (!Intrinsics.areEqual(intent.getAction(), "android.media.tv.action.WATCH_NEXT_PROGRAM_BROWSABLE_DISABLED")) {
            return;
        }
        long longExtra = intent.getLongExtra("android.media.tv.extra.WATCH_NEXT_PROGRAM_ID", -1L);
        // A missing extra defaults to -1, and any negative id is ignored.
        if (longExtra < 0) {
            return;
        }
        // Keep the broadcast alive while the removal is stored off the main thread.
        final BroadcastReceiver.PendingResult pendingResultGoAsync = goAsync();
        new Thread(new RemovalTask(context, longExtra, pendingResultGoAsync)).start();
    }

    /**
     * finish must be called exactly once on every path. Otherwise the async broadcast stays open.
     * The finally block still finishes it if logging throws.
     */
    private static final void onReceive$lambda$0(Context context, long programId, BroadcastReceiver.PendingResult pendingResult) {
        try {
            new WatchNextStore(context).registarRemovido$android_app_diretoRelease(programId);
        } catch (Throwable th) {
            try {
                Log.w("VibeWatchNext", "registar remoção falhou", th);
            } finally {
                pendingResult.finish();
            }
            return;
        }
        pendingResult.finish();
    }
}
