// Stand-in for the Flutter engine's FlutterUiDisplayListener.
package unnamed;

public interface UiDisplayListener {
    void onFlutterUiDisplayed();

    void onFlutterUiNoLongerDisplayed();
}
