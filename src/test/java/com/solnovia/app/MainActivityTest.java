/*
 * Starts MainActivity once and checks what setup leaves in place: every app channel exists and
 * answers an unknown method with notImplemented, as does a channel nobody registered; subscribing
 * to the player state stream sends no event; the content view holds two children, the first
 * wrapping a frame whose first child is a SurfaceView; and the player host already has its player.
 * The try-with-resources closes the controller when the test ends.
 */
package com.solnovia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.solnovia.app.player.VibePlayerHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void arrancaComOsCanaisASuperficieEOMotorPreparado() throws Exception {
        try (ActivityController<MainActivity> controller =
                     Robolectric.buildActivity(MainActivity.class).setup()) {
            MainActivity activity = controller.get();
            Dart dart = new Dart(activity);
            for (String canal : new String[]{"solnovia/player", "solnovia/externo", "solnovia/instalador",
                    "solnovia/watchnext", "solnovia/deeplink", "solnovia/aparelho", "solnovia/teclado"}) {
                assertEquals(canal, "notImplemented", dart.chamar(canal, "naoExiste", null).tipo);
            }
            assertEquals("notImplemented", dart.chamar("solnovia/outro", "x", null).tipo);
            dart.ouvir("solnovia/player/estado");
            assertTrue(dart.eventos.isEmpty());

            ViewGroup conteudo = activity.findViewById(android.R.id.content);
            assertEquals(2, conteudo.getChildCount());
            ViewGroup superficie = (ViewGroup) conteudo.getChildAt(0);
            ViewGroup moldura = (ViewGroup) superficie.getChildAt(0);
            assertTrue(moldura.getChildAt(0) instanceof SurfaceView);

            // Reads the private player field by reflection, since the test needs only to see that
            // it is set.
            var campo = VibePlayerHost.class.getDeclaredField("player");
            campo.setAccessible(true);
            assertNotNull(campo.get(activity.playerHost));
        }
    }
}
