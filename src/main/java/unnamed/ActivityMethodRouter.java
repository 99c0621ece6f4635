/*
 * Forwards a channel method call to one of three MainActivity static handlers, chosen by the
 * selector fixed at construction: 0 goes to handleLinkCall, 1 to handleSystemCall, and any other
 * value to handleKeyboardCall.
 */
package unnamed;

import com.solnovia.app.MainActivity;

public final class ActivityMethodRouter implements MethodCallHandler {
    public final int selector;
    public final MainActivity activity;

    public ActivityMethodRouter(MainActivity mainActivity, int selector) {
        this.selector = selector;
        this.activity = mainActivity;
    }

    @Override // unnamed.MethodCallHandler
    public final void onMethodCall(MethodCall call, ChannelResult result) {
        switch (selector) {
            case 0:
                MainActivity.handleLinkCall(activity, call, result);
                break;
            case 1:
                MainActivity.handleSystemCall(activity, call, result);
                break;
            default:
                MainActivity.handleKeyboardCall(activity, call, result);
                break;
        }
    }
}
