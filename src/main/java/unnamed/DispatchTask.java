/*
 * Carries one Watch Next method call, the plugin and its result in a Runnable, so whichever
 * executor runs it calls WatchNextPlugin.runCall with all three.
 */
package unnamed;

import com.solnovia.app.watchnext.WatchNextPlugin;

/** Runs one Watch Next call on the plugin's background thread. */
public final class DispatchTask implements Runnable {
    private final MethodCall call;
    private final WatchNextPlugin plugin;
    private final ChannelResult result;

    public DispatchTask(MethodCall call, WatchNextPlugin plugin, ChannelResult result) {
        this.call = call;
        this.plugin = plugin;
        this.result = result;
    }

    @Override
    public void run() {
        WatchNextPlugin.runCall(call, plugin, result);
    }
}
