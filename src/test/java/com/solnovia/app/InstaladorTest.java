/*
 * Drives solnovia/instalador from the Dart side and records every estado call Android sends back,
 * then checks each install outcome: success, a confirmation screen the user backs out of, storage
 * failure, an unreadable APK, and the unknown sources permission round trip. ShadowSessao.resposta
 * holds the status intent the test wants the system to answer with, so it is reset before each
 * test and set before the instalar it affects. The last test calls AtualizadaReceiver directly and
 * checks what it starts, including on a TV with only a leanback launcher.
 */
package com.solnovia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** solnovia/instalador and InstaladorReceiver, and AtualizadaReceiver. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSessao.class)
public class InstaladorTest extends AppTest {
    /**
     * Every estado argument map Android sends, in arrival order, over the whole test.
     */
    private final List<Map<?, ?>> estados = new ArrayList<>();

    @Before
    public void iniciar() {
        // Static, so a value left by an earlier test is cleared; left null, the install below ends
        // in sucesso.
        ShadowSessao.resposta = null;
        dart.messenger.setDartHandler("solnovia/instalador", (call, reply) -> {
            // This handler never replies; only estado calls are recorded.
            if (call.method.equals("estado")) estados.add((Map<?, ?>) call.arguments);
        });
    }

    /**
     * How many entries of estados earlier ultimo calls have consumed.
     */
    private int lidos;

    /** The next "estado" event of that type that Dart has not yet read. */
    private Map<?, ?> ultimo(String tipo) {
        // Waits up to 10 s for an unread entry of that tipo, then marks every entry read and
        // returns the newest one; e.g. unread [escrita, sucesso] asked for sucesso returns sucesso
        // and sets lidos to 2.
        Dart.ate(() -> estados.subList(lidos, estados.size()).stream().anyMatch(e -> tipo.equals(e.get("tipo"))), 10_000);
        lidos = estados.size();
        return estados.get(lidos - 1);
    }

    private PackageInstaller instalador() {
        return app.get().getPackageManager().getPackageInstaller();
    }

    @Test
    public void instalarEscreveASessaoEOSistemaResponde() throws Exception {
        String pasta = (String) dart.chamar("solnovia/instalador", "pasta", null).valor;
        assertTrue(pasta.endsWith("/atualizacoes"));
        assertTrue(((Number) dart.chamar("solnovia/instalador", "espacoLivre", null).valor).longValue() >= 0);
        // An argument map without caminho is answered at once with the value sem_caminho.
        assertEquals("sem_caminho", dart.chamar("solnovia/instalador", "instalar", Map.of()).valor);

        File apk = new File(pasta, "vibe.apk");
        // A 300 KiB file of zero bytes in the folder that pasta reported.
        Files.write(apk.toPath(), new byte[300 * 1024]);
        dart.chamar("solnovia/instalador", "instalar", Map.of("caminho", apk.getPath()));
        assertEquals(Map.of("tipo", "sucesso"), ultimo("sucesso"));
        // The first estado of the test is escrita, sent before sucesso.
        assertEquals("escrita", estados.get(0).get("tipo"));

        // O sistema pede confirmação: o ecrã abre; de volta, sem a sessão, a instalação foi cancelada.
        Intent confirmar = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A pending user action status carrying EXTRA_INTENT makes the app send confirmar and
        // start that intent.
        ShadowSessao.resposta = new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirmar);
        dart.chamar("solnovia/instalador", "instalar", Map.of("caminho", apk.getPath()));
        ultimo("confirmar");
        assertEquals(confirmar.getAction(), shadowOf(app.get()).getNextStartedActivity().getAction());
        // O utilizador cancela: o sistema larga a sessão sem dar estado.
        var sessoes = instalador().getAllSessions();
        // Abandons the newest session, as the system does when the user cancels; the app then has
        // no status to wait for.
        instalador().abandonSession(sessoes.get(sessoes.size() - 1).getSessionId());
        // Pause then resume is what makes the app notice the session is gone and report falha with
        // STATUS_FAILURE_ABORTED.
        app.pause().resume();
        assertEquals(PackageInstaller.STATUS_FAILURE_ABORTED, ultimo("falha").get("codigo"));

        ShadowSessao.resposta = new Intent().putExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE_STORAGE).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "sem espaço");
        dart.chamar("solnovia/instalador", "instalar", Map.of("caminho", apk.getPath()));
        // A failure carries the status code and the system's message unchanged.
        assertEquals(Map.of("tipo", "falha", "codigo", PackageInstaller.STATUS_FAILURE_STORAGE,
                "mensagem", "sem espaço"), ultimo("falha"));
    }

    @Test
    public void falhasDeEscritaEPermissao() throws Exception {
        // Um APK que não se lê falha; ENOSPC na mensagem é falta de espaço.
        dart.chamar("solnovia/instalador", "instalar", Map.of("caminho", "/nao/existe.apk"));
        // An unreadable path fails with STATUS_FAILURE and leaves no session behind.
        assertEquals(PackageInstaller.STATUS_FAILURE, ultimo("falha").get("codigo"));
        assertTrue(instalador().getAllSessions().isEmpty());
        dart.chamar("solnovia/instalador", "instalar", Map.of("caminho", "/nao/ENOSPC.apk"));
        assertEquals(PackageInstaller.STATUS_FAILURE_STORAGE, ultimo("falha").get("codigo"));

        // Robolectric starts with installs from unknown sources not allowed.
        assertEquals(false, dart.chamar("solnovia/instalador", "podeInstalar", null).valor);
        var primeira = new Dart.Resposta();
        dart.messenger.call("solnovia/instalador", "abrirPermissao", null, primeira);
        // abrirPermissao replies only when the settings screen returns a result, so right after
        // the call there is no reply.
        assertNull(primeira.tipo);
        var ecra = shadowOf(app.get()).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ecra.intent.getAction());
        var segunda = new Dart.Resposta();
        dart.messenger.call("solnovia/instalador", "abrirPermissao", null, segunda);
        // A second request while the first still waits answers the first with negada at once and
        // takes over the open screen.
        assertEquals("negada", primeira.valor);
        shadowOf(app.get().getPackageManager()).setCanRequestPackageInstalls(true);
        // With installs now allowed, the returned result answers the second caller with concedida.
        shadowOf(app.get()).receiveResult(ecra.intent, Activity.RESULT_OK, null);
        assertEquals("concedida", segunda.valor);
        // Sem ninguém à espera, o pedido é reclamado e não há resposta a dar.
        shadowOf(app.get()).receiveResult(ecra.intent, Activity.RESULT_OK, null);
        // Checked after the extra result, to show it changed nothing.
        assertEquals(true, dart.chamar("solnovia/instalador", "podeInstalar", null).valor);
    }

    @Test
    public void reabreDepoisDeAtualizar() {
        var contexto = RuntimeEnvironment.getApplication();
        // PACKAGE_REPLACED, sent for other packages, starts nothing; only MY_PACKAGE_REPLACED
        // reopens the app.
        new AtualizadaReceiver().onReceive(contexto, new Intent(Intent.ACTION_PACKAGE_REPLACED));
        assertNull(shadowOf(contexto).getNextStartedActivity());

        new AtualizadaReceiver().onReceive(contexto, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        Intent aberta = shadowOf(contexto).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), aberta.getComponent().getClassName());
        // NEW_TASK is required to start an activity from a receiver's context, which has no task
        // of its own.
        assertTrue((aberta.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Android TV: só há o lançador leanback.
        var pm = shadowOf(contexto.getPackageManager());
        var atividade = new ComponentName(contexto, MainActivity.class);
        // Removing and re-adding the activity drops its intent filters, so the leanback MAIN
        // filter added next is its only launcher entry, as on a TV.
        pm.removeActivity(atividade);
        pm.addActivityIfNotPresent(atividade);
        var leanback = new IntentFilter(Intent.ACTION_MAIN);
        leanback.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        pm.addIntentFilterForActivity(atividade, leanback);
        new AtualizadaReceiver().onReceive(contexto, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        aberta = shadowOf(contexto).getNextStartedActivity();
        assertNotNull(aberta);
        // The app is then reopened through the leanback launcher category.
        assertTrue(aberta.hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER));
    }
}
