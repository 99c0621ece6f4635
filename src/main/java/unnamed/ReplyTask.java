/*
 * Holds a reply value and its channel result, so running it passes both to
 * WatchNextPlugin.sendResult on whichever thread it is posted to.
 */
package unnamed;

import com.solnovia.app.watchnext.WatchNextPlugin;

/** Sends a Watch Next reply on the main thread. */
public final class ReplyTask implements Runnable {
    private final Object value;
    private final ChannelResult result;

    public ReplyTask(Object value, ChannelResult result) {
        this.value = value;
        this.result = result;
    }

    @Override
    public void run() {
        WatchNextPlugin.sendResult(value, result);
    }
}
