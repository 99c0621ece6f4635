/*
 * Checks three rules under the player without going through a channel. VibeLoadControl should
 * apply start and loading thresholds by buffer profile, VibePlayerHost should pick a MIME type
 * from the URL path, and VibePlayerMetrics should emit one map per session. Each test builds its
 * object directly and drives it with hand-made Media3 parameters and events, advancing the main
 * looper clock where timing matters.
 */
package com.solnovia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.media3.common.C;
import androidx.media3.common.ColorInfo;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Timeline;
import androidx.media3.common.TrackGroup;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.trackselection.FixedTrackSelection;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;
import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime;
import androidx.media3.exoplayer.analytics.PlayerId;

import com.solnovia.app.player.VibeLoadControl;
import com.solnovia.app.player.VibePlayerHost;
import com.solnovia.app.player.VibePlayerMetrics;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the player rests on: buffer profiles, the MIME from the path, the metrics' emission. */
@RunWith(RobolectricTestRunner.class)
public class PlayerRegrasTest {

    /**
     * Asks whether playback may start with bufferMs of media buffered, converted to microseconds
     * for Parameters, at speed 1 and position 0. The rebuffer flag chooses between the first start
     * and a resume after a stall.
     */
    private static boolean comeca(VibeLoadControl c, long bufferMs, boolean rebuffer) {
        return c.shouldStartPlayback(new LoadControl.Parameters(PlayerId.UNSET, Timeline.EMPTY,
                LoadControl.EMPTY_MEDIA_PERIOD_ID, 0, bufferMs * 1000, 1f, false, rebuffer, C.TIME_UNSET));
    }

    @Test
    public void perfisMultiplicamOsTempos() {
        VibeLoadControl c = new VibeLoadControl();
        c.onPrepared(PlayerId.UNSET);
        // Each row gives the start and rebuffer thresholds in ms for perfis[i], so rows follow the
        // enum's declaration order and there must be exactly three profiles. Each rebuffer
        // threshold is double the start threshold.
        long[][] casos = {{1500, 3000}, {900, 1800}, {3000, 6000}};
        VibeLoadControl.Perfil[] perfis = VibeLoadControl.Perfil.values();
        for (int i = 0; i < perfis.length; i++) {
            c.setPerfil(perfis[i]);
            c.setAoVivo(false);
            // Each threshold is checked at one ms below and exactly on it, which shows the
            // comparison is inclusive.
            assertFalse(comeca(c, casos[i][0] - 1, false));
            assertTrue(comeca(c, casos[i][0], false));
            assertFalse(comeca(c, casos[i][1] - 1, true));
            assertTrue(comeca(c, casos[i][1], true));
            c.setAoVivo(true);
            // Live start thresholds scale the start value by 400/1500: 1500 gives 400, 900 gives
            // 240 and 3000 gives 800.
            long arranqueDireto = casos[i][0] * 400 / 1500;
            assertFalse(comeca(c, arranqueDireto - 1, false));
            assertTrue(comeca(c, arranqueDireto, false));
        }
        c.setPerfil(VibeLoadControl.Perfil.AUTOMATICO);
        c.setAoVivo(false);
        // 50,000,000 µs is 50 s buffered with playWhenReady on. Off live under AUTOMATICO, loading
        // should stop at that point.
        var parametros = new LoadControl.Parameters(PlayerId.UNSET, Timeline.EMPTY,
                LoadControl.EMPTY_MEDIA_PERIOD_ID, 0, 50_000_000, 1f, true, false, C.TIME_UNSET);
        assertFalse(c.shouldContinueLoading(parametros));

        // A video track selected before a profile change sets the buffer target of the control
        // that answers after it: 201 blocks are under that target, so loading goes on.
        TrackGroup grupo = new TrackGroup(new Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264).build());
        c.onTracksSelected(PlayerId.UNSET, Timeline.EMPTY, LoadControl.EMPTY_MEDIA_PERIOD_ID,
                new Renderer[] {new MediaCodecVideoRenderer(RuntimeEnvironment.getApplication(), MediaCodecSelector.DEFAULT)},
                new TrackGroupArray(grupo), new ExoTrackSelection[] {new FixedTrackSelection(grupo, 0)});
        c.setPerfil(VibeLoadControl.Perfil.ESTAVEL);
        // 201 allocations with nothing buffered, taken after the ESTAVEL switch.
        for (int i = 0; i <= 200; i++) c.getAllocator().allocate();
        assertTrue(c.shouldContinueLoading(new LoadControl.Parameters(PlayerId.UNSET, Timeline.EMPTY,
                LoadControl.EMPTY_MEDIA_PERIOD_ID, 0, 0, 1f, false, false, C.TIME_UNSET)));
    }

    @Test
    public void mimePeloCaminho() throws Exception {
        // One host is reused for every case. Each abrir replaces the media item, and libertar
        // releases the host at the end.
        VibePlayerHost host = new VibePlayerHost(RuntimeEnvironment.getApplication());
        String[][] casos = {
                {"http://h/live/Canal.M3U8?t=1", "true", MimeTypes.APPLICATION_M3U8},
                {"http://h/v/Filme.MKV?t=1", "false", MimeTypes.VIDEO_MATROSKA},
                {"http://h/v/filme.m4v", "false", MimeTypes.VIDEO_MP4},
                {"http://h/live/canal.ts", "false", MimeTypes.VIDEO_MP2T},
                {"http://h/live/canal", "true", MimeTypes.VIDEO_MP2T},
                {"http://h/a.b/canal", "true", null},
                {"http://h/v/filme", "false", null},
        };
        for (String[] caso : casos) {
            // Arguments are the URL, start position 0 and the live flag from the case. The MIME
            // type is then read from the private player field by reflection.
            host.abrir(caso[0], 0, Boolean.parseBoolean(caso[1]), null, false);
            ExoPlayer player = (ExoPlayer) PlayerTest.campo(host, "player");
            // Extension matching ignores case and the query string. A live path with no extension
            // gives MP2T, but a dot in an earlier path segment gives null, as does an on-demand
            // path with no extension.
            assertEquals(caso[0], caso[2], player.getCurrentMediaItem().localConfiguration.mimeType);
        }
        host.libertar();
    }

    @Test
    public void metricasEmitemUmaVezPorSessao() {
        // Every emitted map is collected here in order.
        List<Map<String, ?>> emitidas = new ArrayList<>();
        VibePlayerMetrics m = new VibePlayerMetrics(emitidas::add);
        // An event time with empty timelines and zero times, since these callbacks need one only
        // to be called.
        EventTime t = new EventTime(0, Timeline.EMPTY, 0, null, 0, Timeline.EMPTY, 0, null, 0, 0);

        // Só pronto: espera a folga de 1,5 s.
        m.iniciarSessao(5L, true, false, false);
        // 2 and 3 are Player.STATE_BUFFERING and STATE_READY. Two buffering-to-ready cycles count
        // as one rebuffer, because the first buffering is the initial load.
        m.onPlaybackStateChanged(t, 2);
        m.onPlaybackStateChanged(t, 3);
        m.onPlaybackStateChanged(t, 2);
        m.onPlaybackStateChanged(t, 3);
        // Nothing is emitted at 1499 ms, and one map appears at exactly 1500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1499));
        assertTrue(emitidas.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, emitidas.size());
        assertEquals(5L, emitidas.get(0).get("cliqueEpochMs"));
        assertEquals(1, emitidas.get(0).get("rebuffers"));
        assertNull(emitidas.get(0).get("decoderPorHardware"));

        // Primeira frame, pronto e decoder: emite logo, e o timer não volta a emitir.
        m.iniciarSessao(6L, false, true, true);
        // A BT.2020, full-range colour format should be reported with the labels "BT.2020" and
        // "completa (0-255)".
        m.onVideoInputFormatChanged(t, new Format.Builder().setColorInfo(new ColorInfo.Builder()
                .setColorSpace(C.COLOR_SPACE_BT2020).setColorRange(C.COLOR_RANGE_FULL).build()).build(), null);
        m.onPlaybackStateChanged(t, 2);
        m.onRenderedFirstFrame(t, new Object(), 0);
        m.onPlaybackStateChanged(t, 3);
        // Dropped frames add up across calls: 3 + 2 = 5.
        m.onDroppedVideoFrames(t, 3, 0);
        m.onDroppedVideoFrames(t, 2, 0);
        // Emission happens here, once the decoder is known. A software decoder name gives
        // decoderPorHardware false.
        m.onVideoDecoderInitialized(t, "OMX.google.h264.decoder", 0, 0);
        assertEquals(2, emitidas.size());
        Map<String, ?> segunda = emitidas.get(1);
        assertEquals(false, segunda.get("decoderPorHardware"));
        assertEquals(5, segunda.get("framesPerdidos"));
        assertEquals("BT.2020", segunda.get("corEspaco"));
        assertEquals("completa (0-255)", segunda.get("corGama"));
        assertEquals(true, segunda.get("ehTrocaDeCanal"));
        // Another 3 s on the clock adds nothing, because this session has already emitted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(2, emitidas.size());

        // Erro: emite logo, uma só vez, mesmo sem marcas de tempo.
        m.iniciarSessao(null, false, true, false);
        m.onPlaybackStateChanged(t, 3);
        // Only the first error is reported, carrying its message. The second adds no map.
        m.onPlayerError(t, new PlaybackException("falhou", null, PlaybackException.ERROR_CODE_IO_UNSPECIFIED));
        m.onPlayerError(t, new PlaybackException("outra", null, PlaybackException.ERROR_CODE_IO_UNSPECIFIED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(3, emitidas.size());
        assertEquals("falhou", emitidas.get(2).get("erro"));
    }
}
