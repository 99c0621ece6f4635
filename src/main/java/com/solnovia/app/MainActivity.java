package com.solnovia.app;

import android.app.UiModeManager;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.solnovia.app.player.VibePlayerHost;
import com.solnovia.app.player.VibePlayerNativeSurface;
import com.solnovia.app.player.VibePlayerPlugin;
import com.solnovia.app.watchnext.WatchNextPlugin;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import unnamed.ActivityMethodRouter;
import unnamed.ChannelResult;
import unnamed.EngineHandle;
import unnamed.FlutterHostActivity;
import unnamed.GestureExclusion;
import unnamed.MethodCall;
import unnamed.PlatformChannel;
import unnamed.PlatformStreamChannel;
import unnamed.PreloadHolder;
import unnamed.PreloadSettings;
import unnamed.PreloadedService;
import unnamed.SurfaceTransparency;
import unnamed.UiDisplayListener;

/**
 * Activity única: regista à mão os canais dos plugins locais e insere a
 * superfície de vídeo nativa por baixo do Flutter.
 */
public final class MainActivity extends FlutterHostActivity {

    /**
     * Created in configureFlutterEngine; onTrimMemory and onDestroy use it without a null check,
     * so that method must run before them.
     */
    VibePlayerHost playerHost;
    private PlatformChannel deepLink;
    private String linkInicial;
    private PlayerExternoPlugin playerExterno;
    private InstaladorPlugin instalador;
    private View.OnLayoutChangeListener rebordosListener;

    @Override
    public SurfaceTransparency getTransparencyMode() {
        // Transparente para a superfície de vídeo nativa por baixo ficar visível.
        return SurfaceTransparency.transparent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Read before super.onCreate so the link is already stored when the deeplink handler can
        // first be asked for it. With saved state present it is null, so a recreated activity does
        // not replay the launch link.
        linkInicial = linkDe(getIntent(), savedInstanceState != null);
        super.onCreate(savedInstanceState);
        // Força a inicialização estática destas classes em segundo plano.
        new Thread(() -> {
            // Reading a static field forces class initialization. Throwable is caught so an
            // initializer failure on this thread cannot bring down the process.
            try {
                PreloadedService instancia = PreloadHolder.instance;
                int valor = PreloadSettings.value;
            } catch (Throwable ignorado) {
            }
        }).start();
        // Runs after super.onCreate because it needs playerHost and a content view that already
        // holds the Flutter view.
        inserirSuperficieNativa();
    }

    /**
     * A partir do Android 10, reserva duas faixas laterais (64 dp de largura,
     * 200 dp de altura, centradas na vertical) como exclusão dos gestos do sistema,
     * recalculadas a cada layout. Com {@code ativo} a false, limpa a reserva.
     */
    private void reservarRebordos(boolean ativo) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        View raiz = getWindow().getDecorView();
        // Any earlier listener is dropped first, so repeated calls never stack listeners.
        if (rebordosListener != null) raiz.removeOnLayoutChangeListener(rebordosListener);
        rebordosListener = null;

        if (!ativo) {
            GestureExclusion.clear(raiz);
            return;
        }

        Runnable ctrl = () -> {
            float densidade = getResources().getDisplayMetrics().density;
            // For density 2.75 the strips are 176 px wide and 550 px tall. On a 1920 px tall view
            // the top is (1920 - 550) / 2 = 685.
            int largura = (int) (64.0F * densidade);
            int altura = (int) (200.0F * densidade);
            // Clamped at 0 so a view shorter than the strip does not get a negative top.
            int topo = Math.max((raiz.getHeight() - altura) / 2, 0);
            raiz.setSystemGestureExclusionRects(CollectionsKt.<Rect>listOf(new Rect[]{
                    new Rect(0, topo, largura, topo + altura),
                    new Rect(raiz.getWidth() - largura, topo, raiz.getWidth(), topo + altura)}));
        };
        rebordosListener = (v, l, t, r, b, ol, ot, or, ob) -> ctrl.run();
        raiz.addOnLayoutChangeListener(rebordosListener);

        // The listener fires only on the next layout, so the rects are also applied now for the
        // current size.
        ctrl.run();
    }

    /**
     * Insere a superfície de vídeo nativa por baixo da árvore de views do Flutter (índice 0 no
     * container da Activity), para o Flutter — e portanto os controlos — ficar por cima.
     */
    private void inserirSuperficieNativa() {
        var root = (ViewGroup) findViewById(android.R.id.content);
        // Only exactly one child (the Flutter view) is expected. Otherwise no surface is added and
        // playerHost never receives one.
        if (root.getChildCount() != 1) {
            Log.w("SolnoVia", "Hierarquia de conteúdo inesperada ("
                    + root.getChildCount() + " filhos) — sem superfície de vídeo");
            return;
        }
        var superficie = new VibePlayerNativeSurface(this, playerHost);
        playerHost.setSuperficieNativa(superficie);
        // Index 0 draws first, so the surface sits under the transparent Flutter view.
        root.addView(superficie.getView(), 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void configureFlutterEngine(EngineHandle flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        playerHost = new VibePlayerHost(getApplicationContext());

        VibePlayerPlugin player = new VibePlayerPlugin(playerHost);
        new PlatformChannel(flutterEngine.dartExecutor.messenger, "solnovia/player").setHandler(player);
        new PlatformStreamChannel(
            flutterEngine.dartExecutor.messenger,
            "solnovia/player/estado"
        ).setStreamHandler(player);

        playerExterno = new PlayerExternoPlugin(this);
        new PlatformChannel(flutterEngine.dartExecutor.messenger, "solnovia/externo").setHandler(playerExterno);

        // The channel is also given to the plugin so it can call into Dart. The handler is set
        // only after the plugin exists.
        var updater = new PlatformChannel(flutterEngine.dartExecutor.messenger, "solnovia/instalador");
        instalador = new InstaladorPlugin(this, updater);
        updater.setHandler(instalador);

        new PlatformChannel(flutterEngine.dartExecutor.messenger, "solnovia/watchnext")
                .setHandler(new WatchNextPlugin(getApplicationContext()));

        deepLink = new PlatformChannel(flutterEngine.dartExecutor.messenger, "solnovia/deeplink");
        deepLink.setHandler(new ActivityMethodRouter(this, 0));
        new PlatformChannel(flutterEngine.dartExecutor.messenger, "solnovia/aparelho")
                .setHandler(new ActivityMethodRouter(this, 1));
        new PlatformChannel(flutterEngine.dartExecutor.messenger, "solnovia/teclado")
                .setHandler(new ActivityMethodRouter(this, 2));

        var renderizador = flutterEngine.renderer;
        renderizador.addIsDisplayingFlutterUiListener(new UiDisplayListener() {
            @Override public void onFlutterUiDisplayed() {
                // Removed first so prepararMotor runs once, on the first frame only.
                renderizador.removeIsDisplayingFlutterUiListener(this);
                // Primeira frame do Flutter já no ecrã: só agora se prepara o motor do player.
                playerHost.prepararMotor();
            }
            @Override public void onFlutterUiNoLongerDisplayed() {}
        });
    }

    /** solnovia/deeplink: replies null when there was no launch link or it was already consumed. */
    public static void handleLinkCall(MainActivity activity, MethodCall entrada, ChannelResult reply) {
        if (entrada.method.equals("consumirInicial")) {
            // O link de arranque é entregue uma única vez.
            reply.success(activity.linkInicial);
            activity.linkInicial = null;
        } else {
            reply.notImplemented();
        }
    }

    public static void handleSystemCall(MainActivity activity, MethodCall entrada, ChannelResult reply) {
        if (entrada.method.equals("classe")) {
            var uiMode = (UiModeManager) activity.getSystemService(UI_MODE_SERVICE);
            // É TV pelo modo de UI ou pela feature leanback.
            var tv = uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION
                    || activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
            reply.success(MapsKt.mapOf(
                new Pair("tv", tv),
                new Pair("toque", activity.getPackageManager().hasSystemFeature(
                        PackageManager.FEATURE_TOUCHSCREEN)),
                new Pair("larguraMenorDp",
                        activity.getResources().getConfiguration().smallestScreenWidthDp),
                new Pair("modelo", Build.MODEL),
                new Pair("androidId",
                        Settings.Secure.getString(activity.getContentResolver(),
                                Settings.Secure.ANDROID_ID))
            ));
        } else if (entrada.method.equals("pastaDiagnostico")) {
            var pasta = activity.getExternalFilesDir(null);
            // Null when shared storage is not available.
            reply.success(pasta != null ? pasta.getAbsolutePath() : null);
        } else if (entrada.method.equals("reservarRebordos")) {
            // Anything other than Boolean true, including a missing argument, clears the
            // reservation.
            activity.reservarRebordos(Boolean.TRUE.equals(entrada.argument("ativo")));
            reply.success(null);
        } else {
            reply.notImplemented();
        }
    }

    public static void handleKeyboardCall(MainActivity activity, MethodCall entrada, ChannelResult reply) {
        if (entrada.method.equals("mostrarSeletor")) {
            var imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
            imm.showInputMethodPicker();
            reply.success(null);
        } else {
            reply.notImplemented();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each plugin claims only its own request code. Unclaimed results fall through to super.
        if (playerExterno != null && playerExterno.aoResultado(requestCode, data)) return;
        if (instalador != null && instalador.aoResultado(requestCode)) return;
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (instalador != null) instalador.aoRetomar();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Liberta o motor se a memória estiver em estado crítico, ou se a interface
        // estiver escondida e o player ocioso.
        boolean urgente = level >= ComponentCallbacks2.TRIM_MEMORY_COMPLETE;
        // UI_HIDDEN and every higher level count as hidden, but release then also needs an idle
        // player.
        boolean deSegundoPlano = level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
                && playerHost.estaOcioso();
        if (urgente || deSegundoPlano) playerHost.libertar();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        var link = linkDe(intent, false);
        if (link == null) return;
        // The intent is replaced only when it carries a valid link.
        setIntent(intent);
        if (deepLink == null) {
            // Canal ainda não criado: o link fica para ser consumido pelo Dart no arranque.
            linkInicial = link;
        } else {
            // Sent without a reply callback.
            deepLink.invoke("abrir", link, null);
        }
    }

    private String linkDe(Intent intent, boolean recriacao) {
        if (intent == null || recriacao) return null;
        // Aberta a partir dos recentes: o link antigo não se repete.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return null;
        var uri = intent.getData();
        if (uri == null) return null;
        // Só links vibesmartplayer://abrir chegam ao Dart.
        if (!Intent.ACTION_VIEW.equals(intent.getAction())
                || !"vibesmartplayer".equals(uri.getScheme())
                || !"abrir".equals(uri.getHost())) {
            return null;
        }
        return uri.toString();
    }

    @Override
    public void onDestroy() {
        // Released before super.onDestroy tears down the engine host.
        playerHost.libertar();
        super.onDestroy();
    }
}
