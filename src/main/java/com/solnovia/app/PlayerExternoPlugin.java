package com.solnovia.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import unnamed.ChannelResult;
import unnamed.MethodCall;
import unnamed.MethodCallHandler;
import unnamed.ResolveInfoFlagsCompat;

/**
 * Delega a reprodução a um player externo (VLC, MX, mpv, Kodi, KMPlayer...) e
 * relê a posição final da sessão.
 *
 * O mecanismo: {@code ACTION_VIEW} + {@code startActivityForResult}, com
 * {@code return_result} no lançamento e {@code extra_position}/{@code extra_duration}/
 * {@code end_by} lidos de volta no resultado.
 */
public final class PlayerExternoPlugin implements MethodCallHandler {

    /**
     * Request code used for every launch in abrir; aoResultado claims only results carrying this
     * code.
     */
    public static final int PEDIDO = 4711;
    private static final String TIPO = "video/*";
    // Endereço de teste só usado para descobrir que apps aceitam vídeo.
    private static final String URL_TESTE = "http://127.0.0.1/video.mp4";

    // Pacotes de players conhecidos: nunca são tratados como galeria.
    private static final List<String> PLAYERS = CollectionsKt.listOf(
        "org.videolan.vlc",
        "com.mxtech.videoplayer",
        "is.xyz.mpv",
        "com.brouken.player",
        "org.xbmc.kodi",
        "com.kmplayer",
        "com.infuse",
        "com.nova.video",
        "org.jellyfin"
    );

    // Apps de galeria/gestores de ficheiros que não devem aparecer como players.
    private static final Set<String> GALERIAS = new LinkedHashSet<>(Arrays.asList(
        "com.google.android.apps.photos", "com.google.android.apps.nbu.files",
        "com.google.android.videos", "com.google.android.apps.docs",
        "com.android.documentsui", "com.google.android.documentsui",
        "com.android.gallery3d", "com.sec.android.gallery3d"
    ));
    /**
     * Matched as substrings anywhere in the package name, so a package containing "filemanager"
     * counts as a gallery unless it starts with a PLAYERS entry.
     */
    private static final List<String> GALERIAS_PARTE = CollectionsKt.listOf(
        "gallery", "photos", "documentsui", "filemanager", "fileexplorer", "myfiles"
    );
    // Etiquetas (em minúsculas) de apps de galeria/ficheiros.
    private static final Set<String> ETIQUETAS = new LinkedHashSet<>(Arrays.asList(
        "fotos", "photos", "galeria", "gallery", "vídeos", "videos", "vídeo", "video",
        "ficheiros", "files", "arquivos", "drive", "google fotos", "google photos"
    ));

    private final Activity activity;
    /**
     * The single outstanding reply. It is set in abrir before launching, and cleared by
     * aoResultado or when the launch throws, so each reply is answered once.
     */
    private ChannelResult pendente;

    public PlayerExternoPlugin(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onMethodCall(MethodCall call, ChannelResult result) {
        // Any method name other than these two is answered with notImplemented.
        switch (call.method) {
            case "listar" -> result.success(listar());
            case "abrir" -> abrir(call, result);
            default -> result.notImplemented();
        }
    }

    private void abrir(MethodCall call, ChannelResult result) {
        String url = call.argument("url");
        if (url == null || url.isEmpty()) {
            result.error("sem_url", "Sem URL para abrir", null);
            return;
        }
        String pacote = call.argument("pacote");
        String titulo = call.argument("titulo");
        Number inicio = call.argument("posicaoMs");
        // Accepting any Number lets the position arrive as either an Integer or a Long and still
        // be read as a long.
        Long inicioMs = inicio != null ? inicio.longValue() : null;

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), TIPO);
        if (titulo != null) intent.putExtra("title", titulo);
        // Start extras are added only for a strictly positive position; null or 0 leaves the start
        // to the target app.
        if (inicioMs != null && inicioMs > 0) {
            intent.putExtra("position", (int) (long) inicioMs);
            intent.putExtra("from_start", false);
        }
        // Pede ao player que devolva a posição final no resultado.
        intent.putExtra("return_result", true);

        // Um pedido de cada vez: o anterior, se ainda pendente, responde null.
        if (pendente != null) pendente.success(null);
        // Stored before launching so the result delivered later to aoResultado can reach it.
        pendente = result;

        try {
            if (pacote != null && !pacote.isEmpty()) {
                // Pacote escolhido: abre diretamente nele.
                intent.setPackage(pacote);
                activity.startActivityForResult(intent, PEDIDO);
            } else {
                // Seletor sem as galerias e gestores de ficheiros, excluídos por componente.
                Intent seletor = Intent.createChooser(intent, titulo != null ? titulo : "Abrir com");
                var excluidos = new ArrayList<ComponentName>();
                // The plain VIEW intent, not the chooser, is queried, so the components found are
                // the ones the chooser would offer.
                for (ResolveInfo ri : consultar(intent)) {
                    if (eGaleria(ri)) excluidos.add(new ComponentName(
                            ri.activityInfo.packageName, ri.activityInfo.name));
                }
                if (!excluidos.isEmpty()) {
                    seletor.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS,
                            excluidos.toArray(new ComponentName[0]));
                }
                activity.startActivityForResult(seletor, PEDIDO);
            }
        } catch (ActivityNotFoundException e) {
            // Cleared so a later result for this request code does not try to answer a reply that
            // already received an error.
            pendente = null;
            result.error("sem_app", "A app escolhida já não está instalada", null);
        }
    }

    private List<ResolveInfo> consultar(Intent intent) {
        var pm = activity.getPackageManager();
        // From API 33 the flags are passed as a flags object; older levels take the int MATCH_ALL
        // flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return pm.queryIntentActivities(intent,
                    ResolveInfoFlagsCompat.matchAll());
        }
        return pm.queryIntentActivities(intent, PackageManager.MATCH_ALL);
    }

    /** Galerias e gestores de ficheiros não são players. */
    private boolean eGaleria(ResolveInfo app) {
        var pacote = app.activityInfo.packageName;
        // The checks run in order and stop at the first hit. A package starting with a known
        // player prefix is never a gallery, even if it also contains "gallery".
        for (var player : PLAYERS) if (pacote.startsWith(player)) return false;
        if (GALERIAS.contains(pacote)) return true;
        for (var parte : GALERIAS_PARTE) if (pacote.contains(parte)) return true;
        // The label must equal a set entry exactly after lowercasing. For example, "Galeria"
        // becomes "galeria" and matches, while "Galeria Pro" does not.
        var etiqueta = app.loadLabel(activity.getPackageManager()).toString()
                .toLowerCase(java.util.Locale.ROOT);
        return ETIQUETAS.contains(etiqueta);
    }

    private byte[] icone(ResolveInfo app) {
        try {
            var draw = app.loadIcon(activity.getPackageManager());
            // The icon is drawn into a fixed 96×96 ARGB bitmap and encoded as PNG. Any failure
            // returns null, so the entry is still listed but without an icon.
            var bmp = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
            draw.setBounds(0, 0, 96, 96);
            draw.draw(new Canvas(bmp));
            var out = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            return out.toByteArray();
        } catch (Throwable ignorado) {
            return null;
        }
    }

    /**
     * Apps que se oferecem ao teste são candidatos a player: aceitam o VIEW do url.
     */
    private List<Map<String, Object>> listar() {
        PackageManager pm = activity.getPackageManager();
        Intent teste = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse(URL_TESTE), TIPO);
        // Apps que abrem links https (navegadores) ficam de fora.
        Set<String> navegadores = new HashSet<>();
        // Any app that resolves this https probe counts as a browser, and its package is dropped
        // from the player list.
        var sondas = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.example.com/"));
        for (var s : consultar(sondas)) navegadores.add(s.activityInfo.packageName);

        String eu = activity.getPackageName();
        Set<String> vistos = new LinkedHashSet<>();
        List<Map<String, Object>> usados = new ArrayList<>();
        for (ResolveInfo ri : consultar(teste)) {
            String pacote = ri.activityInfo.packageName;
            // Self, browsers and galleries are filtered before deduplication, so they never enter
            // vistos.
            if (pacote.equals(eu) || navegadores.contains(pacote) || eGaleria(ri)) continue;
            // A package that exposes several matching activities is listed only once, with the
            // label and icon of the first activity returned.
            if (!vistos.add(pacote)) continue;
            usados.add(MapsKt.mapOf(
                new Pair("pacote", pacote),
                new Pair("nome", ri.loadLabel(pm).toString()),
                new Pair("icone", icone(ri))
            ));
        }
        // Sorted by label, lowercased with Locale.ROOT, so the order does not depend on the device
        // language.
        usados.sort(Comparator.comparing(u -> ((String) u.get("nome")).toLowerCase(Locale.ROOT)));
        return usados;
    }

    /**
     * Chamado pela MainActivity em onActivityResult. Devolve true só se o pedido
     * era {@link #PEDIDO}.
     */
    public boolean aoResultado(int requestCode, Intent data) {
        if (requestCode != PEDIDO) return false;
        var result = pendente;
        // With no stored reply, for example after a failed launch, the result is still claimed, so
        // it is not passed on to the superclass.
        if (result == null) return true;
        pendente = null;

        // A result without data, such as when the user backs out, answers null rather than a map.
        if (data == null) {
            result.success(null);
            return true;
        }
        var extras = data.getExtras();
        // Lê extra_position/extra_duration, com position/duration como alternativa.
        Object pos = extras != null && extras.get("extra_position") != null
                ? extras.get("extra_position") : (extras != null ? extras.get("position") : null);
        Object dur = extras != null && extras.get("extra_duration") != null
                ? extras.get("extra_duration") : (extras != null ? extras.get("duration") : null);
        // Extras that are not numbers become null entries. terminou is true only when end_by
        // equals "playback_completion"; for example, an extra_position of 1500 with no end_by
        // gives posicaoMs 1500 and terminou false.
        result.success(MapsKt.mapOf(
            new Pair("posicaoMs", pos instanceof Number n ? n.longValue() : null),
            new Pair("duracaoMs", dur instanceof Number n ? n.longValue() : null),
            new Pair("terminou", "playback_completion".equals(
                    extras != null ? extras.getString("end_by") : null))
        ));
        return true;
    }
}
