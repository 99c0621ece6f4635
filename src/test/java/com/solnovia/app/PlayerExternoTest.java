/*
 * Checks the solnovia/externo channel against a Robolectric package manager seeded with fake
 * activities. The "listar" call should return only real video players, each with a PNG icon. The
 * "abrir" call should start the chosen player, or a chooser, for a result and turn its reply into
 * a position map. iniciar registers the entries before each test, app builds each entry, and the
 * tests send results back through the shadow activity.
 */
package com.solnovia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** solnovia/externo lists the video players and opens one for a result. */
@RunWith(RobolectricTestRunner.class)
public class PlayerExternoTest extends AppTest {

    @Before
    public void iniciar() {
        // Robolectric answers queries only for intents that match this action, data and type, so
        // these entries are seen only through an equivalent video intent.
        var video = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://127.0.0.1/video.mp4"), "video/*");
        var pm = shadowOf(app.get().getPackageManager());
        // Eight entries: one package with two activities, one other player, a gallery, a file
        // manager, a photos app, a browser and the app itself. Listing expects only two of these
        // to survive.
        pm.addResolveInfoForIntent(video, List.of(
                app("org.videolan.vlc", "VLC", "Main"), app("org.videolan.vlc", "VLC", "Outra"),
                app("com.exemplo.cinema", "cinema"), app("com.android.gallery3d", "Galeria"),
                app("com.exemplo.filemanager", "Gestor"), app("com.exemplo.x", "Fotos"),
                app("com.exemplo.navegador", "Navegador"), app("com.solnovia.app", "Eu")));
        // The browser is also registered for a plain web page, unlike every other entry.
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com/")),
                app("com.exemplo.navegador", "Navegador"));
    }

    /**
     * The activity name is the package plus the first optional suffix, or "Main" when there is
     * none. For example, app("com.exemplo.x", "Fotos") gives com.exemplo.x.Main, which the
     * chooser's exclusion list is compared against.
     */
    private static ResolveInfo app(String pacote, String nome, String... atividade) {
        var ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pacote;
        ri.activityInfo.name = pacote + "." + (atividade.length > 0 ? atividade[0] : "Main");
        ri.activityInfo.applicationInfo = new ApplicationInfo();
        ri.activityInfo.applicationInfo.packageName = pacote;
        // nonLocalizedLabel lets the label be read without any app resources.
        ri.nonLocalizedLabel = nome;
        return ri;
    }

    @Test
    public void listarSoOsPlayersComIcone() {
        // Expects two players, with "cinema" first and the two-activity package listed once.
        List<?> players = (List<?>) dart.chamar("solnovia/externo", "listar", null).valor;
        assertEquals(2, players.size());
        Map<?, ?> primeiro = (Map<?, ?>) players.get(0);
        assertEquals("cinema", primeiro.get("nome"));
        assertEquals("org.videolan.vlc", ((Map<?, ?>) players.get(1)).get("pacote"));
        // The icon arrives as PNG bytes and is decoded to check its 96×96 size, even though no
        // entry sets an icon.
        byte[] png = (byte[]) primeiro.get("icone");
        var icone = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(96, icone.getWidth());
        assertEquals(96, icone.getHeight());
    }

    @Test
    public void abrirNumPlayerELerAPosicao() {
        ShadowActivity atividade = shadowOf(app.get());
        // An empty map returns "sem_url" rather than starting anything.
        assertEquals("sem_url", dart.chamar("solnovia/externo", "abrir", Map.of()).valor);

        var r = new Dart.Resposta();
        // The call goes through the messenger with its own Resposta, which is read only after
        // receiveResult, because the answer waits for the player's result.
        dart.messenger.call("solnovia/externo", "abrir",
                Map.of("url", "http://127.0.0.1/video.mp4", "pacote", "org.videolan.vlc", "titulo", "Filme", "posicaoMs", 5000), r);
        var pedido = atividade.getNextStartedActivityForResult();
        assertEquals(PlayerExternoPlugin.PEDIDO, pedido.requestCode);
        assertEquals("org.videolan.vlc", pedido.intent.getPackage());
        // The start position, title and return_result flag go to the player as extras.
        assertEquals(5000, pedido.intent.getIntExtra("position", 0));
        assertEquals("Filme", pedido.intent.getStringExtra("title"));
        assertTrue(pedido.intent.getBooleanExtra("return_result", false));
        // The position is sent as an int and the duration as a long. Both are expected back as
        // long milliseconds, and end_by "playback_completion" maps to terminou true.
        atividade.receiveResult(pedido.intent, Activity.RESULT_OK, new Intent()
                .putExtra("extra_position", 61000).putExtra("duration", 90000L).putExtra("end_by", "playback_completion"));
        assertEquals(Map.of("posicaoMs", 61000L, "duracaoMs", 90000L, "terminou", true), r.valor);

        // Sem pacote: seletor sem as galerias; uma segunda chamada responde null à primeira.
        var primeira = new Dart.Resposta();
        dart.messenger.call("solnovia/externo", "abrir", Map.of("url", "http://127.0.0.1/video.mp4"), primeira);
        var seletor = atividade.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, seletor.getAction());
        // Without a package, the chooser excludes the gallery, file manager and photos entries in
        // this order. The players, the browser and the app itself are not in the exclusion list.
        assertArrayEquals(new ComponentName[]{
                new ComponentName("com.android.gallery3d", "com.android.gallery3d.Main"),
                new ComponentName("com.exemplo.filemanager", "com.exemplo.filemanager.Main"),
                new ComponentName("com.exemplo.x", "com.exemplo.x.Main")},
                seletor.getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS));
        var segunda = new Dart.Resposta();
        dart.messenger.call("solnovia/externo", "abrir", Map.of("url", "http://127.0.0.1/video.mp4"), segunda);
        // A second "abrir" before the first result answers the first call with success and null.
        assertEquals("success", primeira.tipo);
        assertNull(primeira.valor);
        // A cancelled result also answers success with null.
        atividade.receiveResult(atividade.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("success", segunda.tipo);
        assertNull(segunda.valor);

        // checkActivities(true) makes Robolectric fail to start intents that nothing resolves, so
        // a package that is not installed gives "sem_app".
        shadowOf(app.get().getApplication()).checkActivities(true);
        assertEquals("sem_app", dart.chamar("solnovia/externo", "abrir",
                Map.of("url", "http://127.0.0.1/video.mp4", "pacote", "com.desinstalado")).valor);
    }
}
