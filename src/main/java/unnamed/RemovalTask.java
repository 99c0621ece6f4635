/*
 * Packs a context, a provider program id and a broadcast's pending result into a Runnable that
 * calls WatchNextReceiver.registerRemoval with them, so the removal is stored on whatever thread
 * runs it and the pending result is handed over with it.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;

import com.solnovia.app.watchnext.WatchNextReceiver;

/** Stores a program removal off the main thread and finishes the broadcast. */
public final class RemovalTask implements Runnable {
    private final Context context;
    private final long programId;
    private final BroadcastReceiver.PendingResult pendingResult;

    public RemovalTask(Context context, long programId, BroadcastReceiver.PendingResult pendingResult) {
        this.context = context;
        this.programId = programId;
        this.pendingResult = pendingResult;
    }

    @Override
    public void run() {
        WatchNextReceiver.registerRemoval(context, programId, pendingResult);
    }
}
