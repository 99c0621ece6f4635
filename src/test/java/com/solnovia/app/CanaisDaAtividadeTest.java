/*
 * Checks MainActivity's own channels by playing the Dart side through the Dart helper. The deep
 * link test launches with various VIEW intents and checks which links reach Dart and how many
 * times; the device test reads the device class, toggles the edge gesture reserve and opens the
 * keyboard picker, which the Teclado shadow records; the memory test checks which trim levels free
 * the player. Each test builds and destroys its own activity.
 */
package com.solnovia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

/** MainActivity's own channels and lifecycle: deep link, device, keyboard picker, memory. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CanaisDaAtividadeTest.Teclado.class)
public class CanaisDaAtividadeTest {

    /** Robolectric's input method manager, noting when the picker is asked for. */
    @Implements(InputMethodManager.class)
    public static class Teclado extends ShadowInputMethodManager {
        /**
         * Static, so the test can read it without reaching the shadow instance; it is reset to
         * false right before the call it checks.
         */
        static boolean seletor;

        @Implementation
        protected void showInputMethodPicker() {
            seletor = true;
        }
    }

    private static final String LINK = "vibesmartplayer://abrir?canal=7";

    /**
     * Starts a fresh activity with the given intent, restored from estado when one is given, asks
     * once for the initial link and tears the activity down; null means no link was offered.
     */
    private static String inicial(Intent intent, Bundle estado) {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, intent);
        if (estado == null) app.setup(); else app.setup(estado);
        Object link = new Dart(app.get()).chamar("solnovia/deeplink", "consumirInicial", null).valor;
        app.pause().stop().destroy();
        return (String) link;
    }

    @Test
    public void linkDeArranqueUmaVezEDepoisPorAbrir() {
        var app = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(LINK))).setup();
        var dart = new Dart(app.get());
        List<Object> abertos = new ArrayList<>();
        dart.messenger.setDartHandler("solnovia/deeplink", (call, reply) -> abertos.add(call.method + " " + call.arguments));
        // The first consumirInicial returns the launch link and the second returns null: the link
        // is handed out only once.
        assertEquals(LINK, dart.chamar("solnovia/deeplink", "consumirInicial", null).valor);
        assertNull(dart.chamar("solnovia/deeplink", "consumirInicial", null).valor);
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("vibesmartplayer://outro?x=1")));
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
        // Of the two new intents, the outro link produced no call; only LINK reached Dart, as a
        // single abrir with the full link as argument.
        assertEquals(List.of("abrir " + LINK), abertos);
        app.pause().stop().destroy();

        // A restored activity, a launch from history, an https link and a SEND intent each leave
        // no initial link, even with LINK as their data.
        assertNull(inicial(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)), new Bundle()));
        assertNull(inicial(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK))
                .addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY), null));
        assertNull(inicial(new Intent(Intent.ACTION_VIEW, Uri.parse("https://abrir/x")), null));
        assertNull(inicial(new Intent(Intent.ACTION_SEND, Uri.parse(LINK)), null));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void aparelhoRebordosETeclado() {
        var app = Robolectric.buildActivity(MainActivity.class).setup();
        var dart = new Dart(app.get());
        Map<?, ?> classe = (Map<?, ?>) dart.chamar("solnovia/aparelho", "classe", null).valor;
        // On a plain Robolectric device tv is false, and larguraMenorDp is always present.
        assertEquals(false, classe.get("tv"));
        assertNotNull(classe.get("larguraMenorDp"));
        shadowOf(app.get().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        assertEquals(true, ((Map<?, ?>) dart.chamar("solnovia/aparelho", "classe", null).valor).get("tv"));
        // The leanback feature is cleared again before the UI mode is set, so the second true
        // comes from the television mode alone.
        shadowOf(app.get().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, false);
        shadowOf((UiModeManager) app.get().getSystemService(UiModeManager.class))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertEquals(true, ((Map<?, ?>) dart.chamar("solnovia/aparelho", "classe", null).valor).get("tv"));
        assertTrue(((String) dart.chamar("solnovia/aparelho", "pastaDiagnostico", null).valor).contains("com.solnovia.app"));

        var raiz = app.get().getWindow().getDecorView();
        dart.chamar("solnovia/aparelho", "reservarRebordos", Map.of("ativo", true));
        // The expected rects are 128 px wide at each side edge and 400 px tall, centred vertically
        // and clamped at the top when the view is shorter than 400 px.
        int topo = Math.max((raiz.getHeight() - 400) / 2, 0);
        assertEquals(List.of(new Rect(0, topo, 128, topo + 400),
                new Rect(raiz.getWidth() - 128, topo, raiz.getWidth(), topo + 400)), raiz.getSystemGestureExclusionRects());
        // After a layout at 1000 px tall, (1000 - 400) / 2 = 300, so the left rect runs from 300
        // to 700: the rects follow layout changes with no new call.
        raiz.layout(0, 0, raiz.getWidth(), 1000);
        assertEquals(new Rect(0, 300, 128, 700), raiz.getSystemGestureExclusionRects().get(0));
        // A map without ativo clears every rect.
        dart.chamar("solnovia/aparelho", "reservarRebordos", Map.of());
        assertEquals(List.of(), raiz.getSystemGestureExclusionRects());

        Teclado.seletor = false;
        // The picker call replies success and reaches showInputMethodPicker, which only the shadow
        // records.
        assertEquals("success", dart.chamar("solnovia/teclado", "mostrarSeletor", null).tipo);
        assertTrue(Teclado.seletor);
        app.pause().stop().destroy();
    }

    @Test
    public void memoriaLibertaOPlayer() throws Exception {
        var app = Robolectric.buildActivity(MainActivity.class).setup();
        var host = app.get().playerHost;
        // abrir creates the player whose survival the trim levels below are checked against.
        host.abrir("http://127.0.0.1:1/v.mp4", 0, false, null, false);
        // With a stream open, UI_HIDDEN keeps the player and only COMPLETE frees it.
        app.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertNotNull(PlayerTest.campo(host, "player"));
        app.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        assertNull(PlayerTest.campo(host, "player"));

        host.prepararMotor();
        // A player only prepared by prepararMotor survives RUNNING_LOW but is freed by UI_HIDDEN,
        // unlike an open one.
        app.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertNotNull(PlayerTest.campo(host, "player"));
        app.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        assertNull(PlayerTest.campo(host, "player"));

        host.prepararMotor();
        // Destroying the activity frees a prepared player too.
        app.pause().stop().destroy();
        assertNull(PlayerTest.campo(host, "player"));
    }
}
