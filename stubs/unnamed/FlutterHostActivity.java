// Stand-in for the Flutter engine's FlutterActivity. onCreate builds the engine, lets the
// subclass configure it, and puts one Flutter view as the only child of the content view; that
// view draws nothing of its own (the Dart UI is not here) and is transparent when
// getTransparencyMode() says so. Its first draw is reported to the renderer's listeners.
package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

public class FlutterHostActivity extends Activity {
    private EngineHandle engine;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new EngineHandle();
        configureFlutterEngine(engine);
        View flutterView = new View(this);
        flutterView.setBackgroundColor(getTransparencyMode() == SurfaceTransparency.transparent
                ? Color.TRANSPARENT : Color.BLACK);
        flutterView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                flutterView.getViewTreeObserver().removeOnPreDrawListener(this);
                engine.renderer.firstFrameDrawn();
                return true;
            }
        });
        setContentView(flutterView);
    }

    public SurfaceTransparency getTransparencyMode() {
        return SurfaceTransparency.opaque;
    }

    /**
     * Empty here; Flutter's FlutterActivity registers the generated plugins in this method, so a
     * subclass that skips super loses them there.
     */
    public void configureFlutterEngine(EngineHandle flutterEngine) {
    }

    /** The engine this activity runs; the Dart side reaches the app through its messenger. */
    public EngineHandle getFlutterEngine() {
        return engine;
    }
}
