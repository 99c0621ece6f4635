// Stand-in for the Flutter engine (FlutterEngine): no registry serves it, and the Dart code it
// would run is not in this repository. It holds the messenger that the channels use and the
// renderer that reports the first Flutter frame.
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class EngineHandle {
    public final DartExecutor dartExecutor = new DartExecutor();
    public final Renderer renderer = new Renderer();

    public static final class DartExecutor {
        public final DartMessenger messenger = new DartMessenger();
    }

    public static final class Renderer {
        private final List<UiDisplayListener> listeners = new ArrayList<>();
        private boolean displaying;

        public void addIsDisplayingFlutterUiListener(UiDisplayListener listener) {
            listeners.add(listener);
            if (displaying) listener.onFlutterUiDisplayed();
        }

        public void removeIsDisplayingFlutterUiListener(UiDisplayListener listener) {
            listeners.remove(listener);
        }

        /** The Flutter view drew its first frame. */
        void firstFrameDrawn() {
            if (displaying) return;
            displaying = true;
            for (UiDisplayListener listener : new ArrayList<>(listeners)) {
                listener.onFlutterUiDisplayed();
            }
        }
    }
}
