package unnamed;

import com.solnovia.app.MainActivity;

/**
 * One handler class serves three channels. The selector picks which MainActivity handler runs.
 */
public final class ActivityMethodRouter implements MethodCallHandler {
    public final int selector;
    public final MainActivity activity;

    public ActivityMethodRouter(MainActivity mainActivity, int selector) {
        this.selector = selector;
        this.activity = mainActivity;
    }

    @Override // unnamed.MethodCallHandler
    public final void onMethodCall(MethodCall call, ChannelResult result) {
        int i = this.selector;
        MainActivity mainActivity = this.activity;
        // result must be a ChannelResult, or this throws ClassCastException.
        ChannelResult channelResult = (ChannelResult) result;
        switch (i) {
            case 0:
                MainActivity.handleLinkCall(mainActivity, call, channelResult);
                break;
            case 1:
                MainActivity.handleSystemCall(mainActivity, call, channelResult);
                break;
            // Any selector other than 0 or 1 goes to the keyboard handler.
            default:
                MainActivity.handleKeyboardCall(mainActivity, call, channelResult);
                break;
        }
    }
}
