package com.solnovia.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;

import unnamed.Api31;
import unnamed.Api33;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;
import unnamed.ChannelResult;
import unnamed.MethodCall;
import unnamed.MethodCallHandler;
import unnamed.PlatformChannel;

/**
 * Instala atualizações a partir de um APK que o próprio app transferiu,
 * por uma sessão de PackageInstaller. O andamento segue para o Dart pelo
 * método "estado" do canal.
 *
 * Fluxo: (permissão de fontes) → sessão → (confirmação do sistema) →
 * instalado.
 */
@SuppressWarnings("deprecation")
public final class InstaladorPlugin implements MethodCallHandler {

    public static final Companion Companion = new Companion();

    private final PlatformChannel canal;

    /** Para abrir o ecrã do sistema e regressar ao resultado. */
    private final WeakReference<Activity> activityRef;
    private final Context contexto;
    private final Handler principal = new Handler(Looper.getMainLooper());

    private ChannelResult permissaoPendente;

    /** Sessão entregue ao sistema e ainda à espera de resultado. */
    private Integer sessaoAConfirmar;
    /** A confirmação chegou a ser mostrada? Senão não há nada a vigiar. */
    private boolean confirmacaoAberta;

    /**
     * Each new plugin becomes the static current instance, so status broadcasts reach the most
     * recently built one.
     */
    public InstaladorPlugin(Activity activity, PlatformChannel canal) {
        this.canal = canal;
        this.activityRef = new WeakReference<>(activity);
        // Only the application context is kept strongly; the Activity is held weakly so a
        // destroyed one can be collected.
        this.contexto = activity.getApplicationContext();
        atual = this;
    }

    @Override
    public void onMethodCall(MethodCall chamada, ChannelResult resultado) {
        switch (chamada.method) {
            case "pasta":
                resultado.success(pasta().getAbsolutePath());
                break;
            case "podeInstalar":
                resultado.success(podeInstalar());
                break;
            case "abrirPermissao":
                abrirPermissao(resultado);
                break;
            case "instalar": {
                String caminho = (String) chamada.argument("caminho");
                // The path is checked before replying; once the reply is sent, failures arrive
                // only as "falha" events.
                if (caminho == null) {
                    resultado.error("sem_caminho", "falta o caminho do APK", null);
                } else {
                    // Responde já: a instalação corre numa thread à parte e o
                    // andamento chega pelos eventos "estado".
                    resultado.success(null);
                    new Thread(() -> instalar(new File(caminho))).start();
                }
                break;
            }
            case "espacoLivre":
                resultado.success(new StatFs(pasta().getPath()).getAvailableBytes());
                break;
            default:
                resultado.notImplemented();
        }
    }

    /** Pasta em cache para onde o APK é transferido. */
    private File pasta() {
        File pasta = new File(contexto.getCacheDir(), "atualizacoes");
        //noinspection ResultOfMethodCallIgnored
        pasta.mkdirs();
        return pasta;
    }

    private boolean podeInstalar() {
        // Before Android O there is no per-app install permission, so installing counts as
        // allowed.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || contexto.getPackageManager().canRequestPackageInstalls();
    }

    private void abrirPermissao(ChannelResult resultado) {
        Activity activity = activityRef.get();
        // With no settings screen (before O) or no Activity, answer at once with the current
        // state.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity == null) {
            resultado.success(podeInstalar() ? "concedida" : "sem_ecra");
            return;
        }
        Intent ecra = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + contexto.getPackageName()));
        try {
            // Se já havia alguém à espera, despachá-lo: ficaria pendurado.
            if (permissaoPendente != null) {
                permissaoPendente.success(podeInstalar() ? "concedida" : "negada");
            }
            // Only one caller waits at a time; it is answered in aoResultado.
            permissaoPendente = resultado;
            activity.startActivityForResult(ecra, PEDIDO_PERMISSAO);
        } catch (ActivityNotFoundException | SecurityException e) {
            // Ecrã de definições inexistente ou bloqueado.
            permissaoPendente = null;
            resultado.success("sem_ecra");
        }
    }

    // ---------------------------------------------------------------------
    //  A instalação em si
    // ---------------------------------------------------------------------

    /**
     * Instala o APK por uma sessão de PackageInstaller.
     *
     * Chamada sempre a partir de uma thread de fundo: escrever a sessão lê o
     * APK inteiro. O andamento da escrita vai sendo emitido.
     */
    private void instalar(File apk) {
        PackageInstaller instalador = contexto.getPackageManager().getPackageInstaller();
        // -1 means no session exists yet, so the catch block abandons only a session that was
        // really created.
        int id = -1;
        try {
            PackageInstaller.SessionParams parametros = new PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            parametros.setAppPackageName(contexto.getPackageName());
            parametros.setSize(apk.length());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Api31.ajustarParametros(parametros);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Api33.ajustarParametros(parametros);

            id = instalador.createSession(parametros);
            try (PackageInstaller.Session sessao = instalador.openSession(id)) {
                try (OutputStream saida = sessao.openWrite("vibe.apk", 0, apk.length());
                     FileInputStream entrada = new FileInputStream(apk)) {
                    // 256 KiB per read; a 12 MiB APK takes 48 reads.
                    byte[] buffer = new byte[256 * 1024];
                    // At least 1 so an empty file gives 0/1 instead of NaN; e.g. 3 MiB written of
                    // 12 MiB gives 0.25.
                    long total = Math.max(1, apk.length());
                    long escrito = 0;
                    int lido;
                    long ultimoAviso = 0;
                    while ((lido = entrada.read(buffer)) >= 0) {
                        saida.write(buffer, 0, lido);
                        escrito += lido;
                        float fracao = (float) escrito / total;
                        sessao.setStagingProgress(fracao);
                        // No máximo cinco avisos por segundo.
                        long agora = System.currentTimeMillis();
                        // ultimoAviso starts at 0, so the first chunk always emits; the last chunk
                        // can fall inside the 200 ms window, so 1.0 may never be sent.
                        if (agora - ultimoAviso > 200) {
                            ultimoAviso = agora;
                            emitir(MapsKt.mapOf(new Pair("tipo", "escrita"), new Pair("fracao", (double) fracao)));
                        }
                    }
                    // Flushes the staged bytes to disk before the stream closes and the session is
                    // committed.
                    sessao.fsync(saida);
                }

                Intent intent = new Intent(contexto, InstaladorReceiver.class)
                        .setAction(ACAO_ESTADO);
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // From Android S a PendingIntent must declare mutability; it is mutable so the
                    // installer can add the status extras.
                    flags |= PendingIntent.FLAG_MUTABLE;
                }
                // The session id as request code gives each session its own PendingIntent;
                // FLAG_UPDATE_CURRENT reuses it for the same id.
                PendingIntent estado = PendingIntent.getBroadcast(contexto, id, intent, flags);
                // Recorded before commit, so a status broadcast that arrives quickly already finds
                // the session.
                sessaoAConfirmar = id;
                sessao.commit(estado.getIntentSender());
            }
        } catch (Exception e) {
            // Falhou: larga a sessão que chegou a ser criada.
            if (id >= 0) {
                try { instalador.abandonSession(id); } catch (Exception ignorar) {}
            }
            sessaoAConfirmar = null;
            String mensagem = e.getMessage();
            // A null message is tested as an empty string; only an IOException that passes the
            // "ENOSPC" test becomes STATUS_FAILURE_STORAGE.
            int codigo = (e instanceof IOException
                    && StringsKt.contains(mensagem == null ? "" : mensagem, "ENOSPC", true))
                    ? PackageInstaller.STATUS_FAILURE_STORAGE : PackageInstaller.STATUS_FAILURE;
            emitir(MapsKt.mapOf(new Pair("tipo", "falha"), new Pair("codigo", codigo),
                    new Pair("mensagem", mensagem != null ? mensagem : e.getClass().getSimpleName())));
        }
    }

    /** Ação do broadcast com o estado da sessão de instalação. */
    public static final String ACAO_ESTADO = "com.solnovia.app.ESTADO_INSTALACAO";

    /** Trata o estado da sessão entregue pelo instalador do sistema. */
    public void aoEstado(Context contexto, Intent intent) {
        // A missing status extra counts as a failure.
        int estado = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        switch (estado) {
            case PackageInstaller.STATUS_SUCCESS:
                sessaoAConfirmar = null;
                emitir(Collections.singletonMap("tipo", "sucesso"));
                break;
            case PackageInstaller.STATUS_PENDING_USER_ACTION: {
                Intent confirmacao;
                // TIRAMISU and later read the extra through Api33; older versions use the
                // deprecated untyped getter.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    confirmacao = Api33.intentExtra(intent);
                } else {
                    confirmacao = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                }
                // Without the confirmation intent the user cannot be asked, so this ends as a
                // failure.
                if (confirmacao == null) {
                    emitir(MapsKt.mapOf(new Pair("tipo", "falha"),
                            new Pair("codigo", PackageInstaller.STATUS_FAILURE)));
                    break;
                }
                Activity activity = activityRef.get();
                try {
                    if (activity != null && !activity.isFinishing()) {
                        activity.startActivity(confirmacao);
                    } else {
                        // Sem Activity visível: abre a partir do contexto
                        // numa nova tarefa.
                        contexto.startActivity(confirmacao.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                    // Set only after the screen really opened; until then aoRetomar has nothing to
                    // check.
                    confirmacaoAberta = true;
                    emitir(Collections.singletonMap("tipo", "confirmar"));
                } catch (Exception e) {
                    emitir(MapsKt.mapOf(new Pair("tipo", "falha"),
                            new Pair("codigo", PackageInstaller.STATUS_FAILURE),
                            new Pair("mensagem", e.getMessage())));
                }
                break;
            }
            default:
                // Both are cleared so a later aoRetomar does nothing for this finished session.
                sessaoAConfirmar = null;
                confirmacaoAberta = false;
                emitir(MapsKt.mapOf(new Pair("tipo", "falha"), new Pair("codigo", estado),
                        new Pair("mensagem",
                                intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE))));
        }
    }

    /**
     * Ao regressar ao primeiro plano: se a confirmação foi mostrada e a
     * sessão já não existe, a instalação é dada como cancelada.
     */
    public void aoRetomar() {
        if (sessaoAConfirmar == null || !confirmacaoAberta) return;
        // The id is captured now so the delayed check ignores a session that finished or was
        // replaced meanwhile.
        final int id = sessaoAConfirmar;
        // Dá um instante ao evento de estado para chegar primeiro.
        principal.postDelayed(() -> verificarSessaoFalhada(id), 1500);
    }

    private void verificarSessaoFalhada(int id) {
        // A status event that arrived during the delay already cleared or changed the session, so
        // nothing is reported twice.
        if (sessaoAConfirmar == null || sessaoAConfirmar != id) return;
        // A sessão já não existe → cancelada pelo utilizador.
        if (contexto.getPackageManager().getPackageInstaller().getSessionInfo(id) == null) {
            sessaoAConfirmar = null;
            confirmacaoAberta = false;
            emitir(MapsKt.mapOf(new Pair("tipo", "falha"),
                    new Pair("codigo", PackageInstaller.STATUS_FAILURE_ABORTED)));
        }
    }

    /** Envia o evento ao Dart a partir da thread principal. */
    private void emitir(Map<String, ? extends Object> evento) {
        // Events come from the install thread too; the channel is only called from the main
        // looper.
        principal.post(() -> canal.invoke("estado", evento, null));
    }

    public static final int PEDIDO_PERMISSAO = 4712;

    /**
     * False for any other request code; true means the code was handled, even with nobody waiting.
     */
    public boolean aoResultado(int codigoPedido) {
        if (codigoPedido != PEDIDO_PERMISSAO) return false;
        if (permissaoPendente != null) {
            ChannelResult r = permissaoPendente;
            // Cleared before answering so the same reply is never answered twice.
            permissaoPendente = null;
            r.success(podeInstalar() ? "concedida" : "negada");
        }
        return true;
    }

    /**
     * volatile because the receiver reads it through Companion, apart from the constructor that
     * writes it.
     */
    private static volatile InstaladorPlugin atual;

    /**
     * Reads and replaces the single current instance that status broadcasts are routed to.
     */
    public static final class Companion {
        public final InstaladorPlugin getAtual() {
            return InstaladorPlugin.atual;
        }
        public final void setAtual(InstaladorPlugin atual) {
            InstaladorPlugin.atual = atual;
        }

        private Companion() {}
    }
}
