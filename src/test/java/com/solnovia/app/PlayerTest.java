/*
 * Drives the real player through solnovia/player calls and watches the solnovia/player/estado
 * events. It runs against a local HTTP server that serves a generated WAV tone, SRT or VTT
 * subtitles, and a 404 for .mp4 paths. The helpers read private fields by reflection and filter
 * dart.eventos into distinct phases and metric maps. The tests cover commands and their limits,
 * track and subtitle choice, the native surface and its aspect ratio, and metrics with the poll
 * rate. iniciar starts the server and subscribes to events before each test, and terminar stops
 * the server.
 */
package com.solnovia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.media3.common.C;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.text.Cue;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.SubtitleView;

import com.solnovia.app.player.VibeLoadControl;
import com.solnovia.app.player.VibePlayerHost;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The player through solnovia/player and solnovia/player/estado. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends AppTest {
    private HttpServer servidor;
    private String base;

    @Before
    public void iniciar() throws Exception {
        // Port 0 lets the system choose a free port, and base is then built from the port actually
        // bound.
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", troca -> {
            String caminho = troca.getRequestURI().getPath();
            // Routing is by path suffix: .wav gets the tone, .vtt gets a WebVTT cue, and every
            // other path gets an SRT cue.
            byte[] corpo = caminho.endsWith(".wav") ? wav()
                    : ((caminho.endsWith(".vtt") ? "WEBVTT\n\n00:00:00.000 --> 00:00:02.000\nOla\n\n"
                    : "1\n00:00:00,000 --> 00:00:02,000\nOla\n\n")).getBytes(StandardCharsets.UTF_8);
            // .mp4 paths get a 404 with a body. The metrics test relies on this to force a player
            // error.
            troca.sendResponseHeaders(caminho.endsWith(".mp4") ? 404 : 200, corpo.length);
            troca.getResponseBody().write(corpo);
            troca.close();
        });
        servidor.start();
        base = "http://127.0.0.1:" + servidor.getAddress().getPort() + "/";
        // Subscribing to the event channel is what fills dart.eventos, which fases and metricas
        // read.
        dart.ouvir("solnovia/player/estado");
    }

    @After
    public void terminar() {
        servidor.stop(0);
    }

    /** Three seconds of a 440 Hz tone, 8 kHz mono PCM: ExoPlayer plays it without a codec. */
    static byte[] wav() {
        // 3 s × 8000 Hz gives 24000 samples, or 48000 data bytes. RIFF size is 36 + 48000, byte
        // rate is 8000 × 2 = 16000, block align is 2 and there are 16 bits per sample.
        int amostras = 8000 * 3;
        var saida = new ByteArrayOutputStream();
        var cabecalho = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        cabecalho.put("RIFF".getBytes()).putInt(36 + amostras * 2).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(amostras * 2);
        saida.writeBytes(cabecalho.array());
        for (int i = 0; i < amostras; i++) {
            // Amplitude 8000 stays well within the 16-bit range.
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
            // The low byte is written first to match the little-endian header. write keeps only
            // the low 8 bits of s >> 8, so its sign extension does no harm.
            saida.write(s & 0xff);
            saida.write(s >> 8);
        }
        return saida.toByteArray();
    }

    static Object campo(Object dono, String nome) throws Exception {
        // getDeclaredField searches only the object's own runtime class, so the field must be
        // declared there and not inherited.
        var f = dono.getClass().getDeclaredField(nome);
        f.setAccessible(true);
        return f.get(dono);
    }

    private ExoPlayer player() throws Exception {
        return (ExoPlayer) campo(app.get().playerHost, "player");
    }

    /**
     * Keeps each estado phase once, at its first appearance in order. Later repeats do not move
     * it.
     */
    private List<String> fases() {
        List<String> fases = new ArrayList<>();
        for (Object e : dart.eventos) {
            Map<?, ?> m = (Map<?, ?>) e;
            if ("estado".equals(m.get("tipo")) && !fases.contains((String) m.get("fase"))) fases.add((String) m.get("fase"));
        }
        return fases;
    }

    private List<Map<?, ?>> metricas() {
        List<Map<?, ?>> lista = new ArrayList<>();
        for (Object e : dart.eventos) if ("metrica".equals(((Map<?, ?>) e).get("tipo"))) lista.add((Map<?, ?>) e);
        return lista;
    }

    private void chamarOk(String metodo, Object argumentos) {
        // The method name is the assertion message, so a failure shows which call was refused.
        assertEquals(metodo, "success", dart.chamar("solnovia/player", metodo, argumentos).tipo);
    }

    @Test
    public void abrirTocaComOsComandosEParar() throws Exception {
        var semUrl = dart.chamar("solnovia/player", "abrir", Map.of());
        assertEquals("sem_url", semUrl.valor);
        assertNull(player().getCurrentMediaItem());

        // Opens the tone with a 500 ms start position and a click time that shows up later in the
        // metrics.
        chamarOk("abrir", Map.of("url", base + "tom.wav", "comecarEmMs", 500, "cliqueEpochMs", 123L));
        ExoPlayer player = player();
        chamarOk("pausar", null);
        assertFalse(player.getPlayWhenReady());
        Dart.ate(() -> fases().contains("emPausa"), 10_000);
        // Values out of range are clamped: volume 2.0 becomes 1 and speed 8 becomes 4.
        chamarOk("volume", Map.of("valor", 2.0));
        assertEquals(1f, player.getVolume(), 0f);
        chamarOk("velocidade", Map.of("valor", 8));
        assertEquals(4f, player.getPlaybackParameters().speed, 0f);
        chamarOk("qualidadeMaxima", Map.of("altura", 720));
        assertEquals(720, player.getTrackSelectionParameters().maxVideoHeight);
        chamarOk("saltarPara", Map.of("posicaoMs", 2000));
        assertEquals(2000, player.getCurrentPosition());
        chamarOk("perfilBuffer", Map.of("perfil", "estavel"));
        assertEquals(VibeLoadControl.Perfil.ESTAVEL,
                ((VibeLoadControl) campo(app.get().playerHost, "loadControl")).getPerfil());
        chamarOk("reproduzir", null);
        Dart.ate(() -> fases().contains("terminado"), 10_000);
        // The first four distinct phases must appear in this order, from loading through paused
        // and playing to ended.
        assertEquals(List.of("aCarregar", "emPausa", "aTocar", "terminado"), fases().subList(0, 4));

        // Swapping the source keeps the same ExoPlayer instance and gives it a new media item.
        chamarOk("trocarFonte", Map.of("url", base + "tom.wav"));
        assertSame(player, player());
        assertNotNull(player.getCurrentMediaItem());
        chamarOk("parar", null);
        assertTrue(app.get().playerHost.estaOcioso());
        // "parado" is the last new phase because stopping comes after every other phase has been
        // seen.
        assertEquals("parado", fases().get(fases().size() - 1));
    }

    @Test
    public void faixasLegendasEEstilo() throws Exception {
        chamarOk("abrir", Map.of("url", base + "tom.wav"));
        Dart.ate(() -> fases().contains("aTocar"), 10_000);
        chamarOk("pausar", null);
        chamarOk("saltarPara", Map.of("posicaoMs", 1000));
        // Adding an external subtitle is expected to keep the position at 1000 ms.
        chamarOk("legendaExterna", Map.of("url", base + "legenda.srt"));
        assertEquals(1000, player().getCurrentPosition());
        // Polls "faixas" for up to 10 s until the subtitle track has loaded.
        Dart.ate(() -> !((List<?>) ((Map<?, ?>) dart.chamar("solnovia/player", "faixas", null).valor)
                .get("legenda")).isEmpty(), 10_000);
        Map<?, ?> faixas = (Map<?, ?>) dart.chamar("solnovia/player", "faixas", null).valor;
        assertEquals("0:0", ((Map<?, ?>) ((List<?>) faixas.get("audio")).get(0)).get("id"));
        Map<?, ?> legenda = (Map<?, ?>) ((List<?>) faixas.get("legenda")).get(0);
        assertEquals("ext", legenda.get("idioma"));

        var parametros = (java.util.function.Supplier<androidx.media3.common.TrackSelectionParameters>)
                () -> { try { return player().getTrackSelectionParameters(); } catch (Exception e) { throw new AssertionError(e); } };
        // Choosing a subtitle by id adds one override. A null argument disables the text type and
        // clears the overrides.
        chamarOk("escolherLegenda", Map.of("id", legenda.get("id")));
        assertEquals(1, parametros.get().overrides.size());
        chamarOk("escolherLegenda", null);
        assertTrue(parametros.get().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        assertTrue(parametros.get().overrides.isEmpty());
        chamarOk("escolherAudio", Map.of("id", "0:0"));
        assertEquals(1, parametros.get().overrides.size());
        // An unreadable id "x" or a group that does not exist, "7:0", leaves no override in place.
        chamarOk("escolherAudio", Map.of("id", "x"));
        assertTrue(parametros.get().overrides.isEmpty());
        chamarOk("escolherAudio", Map.of("id", "7:0"));
        assertTrue(parametros.get().overrides.isEmpty());
        // The .vtt extension is detected even with a query string after it.
        chamarOk("legendaExterna", Map.of("url", base + "legenda.vtt?x=1"));
        assertEquals(MimeTypes.TEXT_VTT,
                player().getCurrentMediaItem().localConfiguration.subtitleConfigurations.get(0).mimeType);

        chamarOk("mostrarSuperficieNativa", Map.of("aspeto", "automatico"));
        // Size 3 is clamped to 2 and position -1 is clamped to 0. The view's text size becomes
        // Media3's default fraction 0.0533 × 2, and position 0 keeps the 0.08 default bottom
        // padding.
        chamarOk("estiloLegenda", Map.of("tamanho", 3, "posicao", -1, "padrao", false));
        VibePlayerHost host = app.get().playerHost;
        assertEquals(2f, host.getTamanhoLegenda(), 0f);
        assertEquals(0f, host.getPosicaoLegenda(), 0f);
        SubtitleView legendas = legendas();
        assertEquals(0.0533f * 2, (float) campo(legendas, "defaultTextSize"), 1e-6f);
        assertEquals(0.08f, (float) campo(legendas, "bottomPaddingFraction"), 1e-6f);
    }

    private ViewGroup superficie() {
        // The surface is the first child of the content view. It holds the aspect frame at index 0
        // and the subtitles at index 1.
        return (ViewGroup) ((ViewGroup) app.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    private SubtitleView legendas() {
        return (SubtitleView) superficie().getChildAt(1);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void superficieNativaMostraEsconde() throws Exception {
        VibePlayerHost host = app.get().playerHost;
        AspectRatioFrameLayout moldura = (AspectRatioFrameLayout) superficie().getChildAt(0);
        assertEquals(View.GONE, superficie().getVisibility());
        chamarOk("mostrarSuperficieNativa", Map.of("aspeto", "quatroPorTres"));
        assertEquals(View.VISIBLE, superficie().getVisibility());
        // quatroPorTres fixes the ratio at 4/3.
        assertEquals(4f / 3f, (float) campo(moldura, "videoAspectRatio"), 1e-6f);
        chamarOk("definirAspetoNativo", Map.of("aspeto", "preencher"));
        // preencher switches to zoom mode with a 16/9 ratio.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, moldura.getResizeMode());
        assertEquals(16f / 9f, (float) campo(moldura, "videoAspectRatio"), 1e-6f);
        chamarOk("definirAspetoNativo", Map.of("aspeto", "automatico"));
        // Under automatico, a 640×480 video sets the ratio to 4/3. Under preencher, a 1280×720
        // video leaves it at 16/9.
        host.getAoTamanhoVideo().invoke(640, 480);
        assertEquals(4f / 3f, (float) campo(moldura, "videoAspectRatio"), 1e-6f);
        chamarOk("definirAspetoNativo", Map.of("aspeto", "preencher"));
        host.getAoTamanhoVideo().invoke(1280, 720);
        assertEquals(16f / 9f, (float) campo(moldura, "videoAspectRatio"), 1e-6f);
        var cue = new Cue.Builder().setText("Ola").build();
        // Cues passed to the host's callback reach the subtitle view.
        host.getAoCues().invoke(List.of(cue));
        assertEquals(List.of(cue), campo(legendas(), "cues"));

        chamarOk("esconderSuperficieNativa", null);
        assertEquals(View.GONE, superficie().getVisibility());
        // Hiding the surface clears the cue callback and empties the cues on screen.
        assertNull(host.getAoCues());
        assertEquals(List.of(), campo(legendas(), "cues"));
    }

    @Test
    public void metricasUmaPorSessaoEErroEPoll() throws Exception {
        chamarOk("abrir", Map.of("url", base + "tom.wav", "cliqueEpochMs", 123L));
        Dart.ate(() -> metricas().size() == 1, 10_000);
        Map<?, ?> m = metricas().get(0);
        assertEquals(123L, m.get("cliqueEpochMs"));
        // The first opened source is reported as reusing the player and as not being a channel
        // change.
        assertEquals(true, m.get("reaproveitouPlayer"));
        assertEquals(false, m.get("ehTrocaDeCanal"));
        assertNotNull(m.get("fimBufferMs"));

        // The .mp4 path answers with a 404, which should lead to the "erro" phase and a second
        // metric carrying an error.
        chamarOk("trocarFonte", Map.of("url", base + "x.mp4"));
        Dart.ate(() -> fases().contains("erro"), 20_000);
        Map<?, ?> depois = null;
        // Keeps the last estado event, which must be the error one with its error text.
        for (Object e : dart.eventos) if ("estado".equals(((Map<?, ?>) e).get("tipo"))) depois = (Map<?, ?>) e;
        assertEquals("erro", depois.get("fase"));
        assertNotNull(depois.get("erro"));
        assertEquals(2, metricas().size());
        assertEquals(true, metricas().get(1).get("ehTrocaDeCanal"));
        assertNotNull(metricas().get(1).get("erro"));

        // With controls visible, 1900 ms of main-looper time should produce 8 events. With them
        // hidden, the same time produces 2.
        chamarOk("ritmoPoll", Map.of("controlosVisiveis", true));
        int antes = dart.eventos.size();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1900));
        assertEquals(8, dart.eventos.size() - antes);
        chamarOk("ritmoPoll", Map.of("controlosVisiveis", false));
        antes = dart.eventos.size();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1900));
        assertEquals(2, dart.eventos.size() - antes);
    }
}
