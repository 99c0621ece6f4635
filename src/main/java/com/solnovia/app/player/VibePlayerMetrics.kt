/*
 * Turns media3 analytics callbacks into one summary record per playback session, which is handed
 * to onSessao as a map of named fields. iniciarSessao must be called first for each session: it
 * stamps abrirEpochMs, stores the caller's flags, and clears all collected fields, the closed flag
 * and any pending timer. Callbacks for loading, state changes, the first frame, decoder setup,
 * colour info, dropped frames and errors then fill the fields; most keep only their first value.
 * tentarEmitir sends the record once the first frame, the end of the first buffering and the video
 * decoder are all known, or after a grace delay on the main looper if only some are. An error
 * sends the record at once, and sessaoFechada allows one emission per session.
 */
package com.solnovia.app.player

import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.util.Locale
import androidx.media3.common.C
import androidx.media3.common.AudioAttributes as AtributosAudio
import androidx.media3.exoplayer.DecoderReuseEvaluation as AvaliacaoReuso
import androidx.media3.exoplayer.DecoderCounters as ContadoresDecoder
import androidx.media3.common.Player.Commands as Comandos
import androidx.media3.exoplayer.source.MediaLoadData as DadosCarregamentoMidia
import androidx.media3.common.PlaybackException as ErroReproducao
import androidx.media3.exoplayer.analytics.AnalyticsListener.Events as EventosReprodutor
import androidx.media3.common.Tracks as Faixas
import androidx.media3.common.Format as Formato
import androidx.media3.common.text.CueGroup as GrupoLegendas
import androidx.media3.exoplayer.audio.AudioSink.AudioTrackConfig as InfoAudioTrack
import androidx.media3.common.DeviceInfo as InfoDispositivo
import androidx.media3.exoplayer.source.LoadEventInfo as InfoEventoCarregamento
import androidx.media3.common.Player.PositionInfo as InfoPosicao
import androidx.media3.common.MediaItem as ItemMidia
import androidx.media3.common.Metadata as Metadados
import androidx.media3.common.MediaMetadata as MetadadosMidia
import androidx.media3.exoplayer.analytics.AnalyticsListener as OuvinteAnalytics
import androidx.media3.common.PlaybackParameters as ParametrosReproducao
import androidx.media3.common.TrackSelectionParameters as ParametrosSelecaoFaixas
import androidx.media3.common.Player as Reprodutor
import androidx.media3.common.VideoSize as TamanhoVideo
import androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime as TempoEvento
import kotlin.Pair as CampoSessao
import unnamed.ReceptorSessao

/**
 * Coleta os tempos do pipeline do player numa sessão e repassa os campos a [onSessao].
 * Os campos de tempo são epoch millis ou null quando a etapa não ocorreu.
 */
class VibePlayerMetrics(
    private val onSessao: ReceptorSessao,
) : OuvinteAnalytics {

    /** Epoch da chamada iniciarSessao(). */
    private var abrirEpochMs: Long? = null

    /**
     * Wall-clock times of the first load start and the first load completion in the session; later
     * loads never overwrite them.
     */
    private var inicioCarregamentoMs: Long? = null
    private var primeirosDadosMs: Long? = null

    /**
     * Start and end of the first buffering phase only; together with rebuffers they separate
     * startup buffering from stalls during playback.
     */
    private var inicioBufferMs: Long? = null
    private var fimBufferMs: Long? = null

    /**
     * Time of the first rendered frame; together with fimBufferMs and decoderNomeVideo it is one
     * of the three values that allow an immediate emission.
     */
    private var primeiroFrameMs: Long? = null

    /** Clicou tocar — opcional. */
    private var cliqueEpochMs: Long? = null

    /**
     * Name of the first video decoder set up in the session; porHardware classifies it when the
     * record is built.
     */
    private var decoderNomeVideo: String? = null

    /** "BT.709" / "BT.2020" / "BT.601" — do espaço de cor do formato. null se ausente. */
    private var corEspaco: String? = null

    /** "limitada (16-235)" / "completa (0-255)" — da faixa de cor do formato. */
    private var corGama: String? = null

    /**
     * Collected until emission and reset by iniciarSessao; values that change after emission are
     * never sent unless a new session starts.
     */
    private var erro: String? = null
    private var rebuffers: Int = 0
    private var framesPerdidos: Int = 0
    private var aoVivo: Boolean = false

    /** true = reaproveitou o player; false = criou um novo. */
    private var reaproveitouPlayer: Boolean = false

    /** true = a sessão é uma troca de canal. */
    private var ehTrocaDeCanal: Boolean = false

    /**
     * Set by the first emission and cleared only by iniciarSessao, so repeated triggers (first
     * frame, READY, error, timer) send at most one record per session.
     */
    private var sessaoFechada = false

    /**
     * The grace-delay timer runs on the main looper; folga holds the pending Runnable, or null
     * when none is armed.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var folga: Runnable? = null

    /**
     * With READY reached but no first frame yet, the record goes out 1500 ms later, unless the
     * frame and decoder both arrive first.
     */
    companion object {
        /** Espera antes de emitir uma sessão ainda incompleta. */
        private const val FOLGA_MS = 1500L
    }

    /** Cancela a emissão agendada. */
    private fun cancelarFolga() {
        // Removing the posted callback and clearing the reference lets tentarEmitir arm a new
        // timer later in the same session if needed.
        folga?.let { handler.removeCallbacks(it) }
        folga = null
    }

    /** Emite uma única vez; ignora chamadas repetidas. */
    private fun emitirSeAindaNao() {
        // The flag is set before onSessao.receber is called, so the record is treated as sent even
        // if the receiver throws.
        if (sessaoFechada) return
        sessaoFechada = true
        onSessao.receber(
            mapOf(
                CampoSessao("cliqueEpochMs", cliqueEpochMs),
                CampoSessao("abrirEpochMs", abrirEpochMs),
                CampoSessao("inicioCarregamentoMs", inicioCarregamentoMs),
                CampoSessao("primeirosDadosMs", primeirosDadosMs),
                CampoSessao("inicioBufferMs", inicioBufferMs),
                CampoSessao("fimBufferMs", fimBufferMs),
                CampoSessao("primeiroFrameMs", primeiroFrameMs),
                CampoSessao("decoderVideo", decoderNomeVideo),
                CampoSessao("erro", erro),
                CampoSessao("rebuffers", rebuffers),
                CampoSessao("framesPerdidos", framesPerdidos),
                CampoSessao("aoVivo", aoVivo),
                CampoSessao("reaproveitouPlayer", reaproveitouPlayer),
                CampoSessao("ehTrocaDeCanal", ehTrocaDeCanal),
                // Derivado do nome do decoder: indica se o dispositivo usa decoder de
                // hardware ou o decodificador de software (c2.android./OMX.google.).
                // null quando não há decoderNomeVideo.
                CampoSessao("decoderPorHardware", decoderNomeVideo?.let { porHardware(it) }),
                // Espaço de cor do fluxo.
                CampoSessao("corEspaco", corEspaco),
                // Faixa de quantização: limitada vs completa.
                CampoSessao("corGama", corGama),
            ),
        )
    }

    /** Decoders c2.android.* e OMX.google.* são os de software. */
    private fun porHardware(s: String): Boolean {
        // Root locale keeps lowercasing independent of the device language. Example:
        // "OMX.google.h264.decoder" becomes "omx.google.h264.decoder", matches a prefix and gives
        // false; a name matching neither prefix gives true.
        val minusculo = s.lowercase(Locale.ROOT)
        return !minusculo.startsWith("c2.android.") && !minusculo.startsWith("omx.google.")
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    fun iniciarSessao(
        cliqueEpochMs: Long?,
        aoVivo: Boolean,
        reaproveitouPlayer: Boolean,
        ehTrocaDeCanal: Boolean = false,
    ) {
        // Caller-supplied context: the click time may be null when no click preceded the session.
        this.cliqueEpochMs = cliqueEpochMs
        this.aoVivo = aoVivo
        this.reaproveitouPlayer = reaproveitouPlayer
        this.ehTrocaDeCanal = ehTrocaDeCanal
        // Every timing field below is cleared so values from the previous session cannot leak into
        // this one's record.
        abrirEpochMs = System.currentTimeMillis()
        inicioCarregamentoMs = null
        primeirosDadosMs = null
        inicioBufferMs = null
        fimBufferMs = null
        decoderNomeVideo = null
        corEspaco = null
        corGama = null
        primeiroFrameMs = null
        erro = null
        rebuffers = 0
        framesPerdidos = 0
        // Reopening the session and cancelling the old timer must both happen here; otherwise a
        // timer from the previous session could emit this session's half-filled record.
        sessaoFechada = false
        cancelarFolga()
    }

    // ── OuvinteAnalytics overrides ─────────────────────────────────────────────

    override fun onLoadStarted(x: TempoEvento, d: InfoEventoCarregamento, o: DadosCarregamentoMidia) {
        // Only the first load start counts; segment or chunk loads that follow leave the value
        // untouched.
        if (inicioCarregamentoMs == null) {
            inicioCarregamentoMs = System.currentTimeMillis()
        }
    }

    /**
     * Any completed load counts as the first data, whichever media or manifest it carried.
     */
    override fun onLoadCompleted(x: TempoEvento, d: InfoEventoCarregamento, o: DadosCarregamentoMidia) {
        if (primeirosDadosMs == null) {
            primeirosDadosMs = System.currentTimeMillis()
        }
    }

    /**
     * Only BUFFERING and READY matter; IDLE and ENDED are ignored.
     */
    override fun onPlaybackStateChanged(x: TempoEvento, estado: Int) {
        when (estado) {
            // Carregando buffer.
            Reprodutor.STATE_BUFFERING -> {
                // Example: BUFFERING sets inicioBufferMs, READY sets fimBufferMs, and each later
                // entry into BUFFERING adds one to rebuffers. A second BUFFERING before any READY
                // (via IDLE) counts nothing, because fimBufferMs is still null.
                if (inicioBufferMs == null) {
                    inicioBufferMs = System.currentTimeMillis()
                } else if (fimBufferMs != null) {
                    rebuffers++
                }
            }
            // Pronto para tocar.
            Reprodutor.STATE_READY -> {
                // Only the first READY closes startup buffering and tries to emit; READY after a
                // rebuffer changes nothing.
                if (fimBufferMs == null) {
                    fimBufferMs = System.currentTimeMillis()
                    tentarEmitir()
                }
            }
        }
    }

    /**
     * tentarEmitir runs even on repeat calls, but returns at once if the session is already
     * closed.
     */
    override fun onRenderedFirstFrame(x: TempoEvento, s: Any, msDesdeInicio: Long) {
        if (primeiroFrameMs == null) {
            primeiroFrameMs = System.currentTimeMillis()
        }
        tentarEmitir()
    }

    override fun onVideoDecoderInitialized(x: TempoEvento, decoder: String, inicMs: Long, dmsDesdeInicio: Long) {
        // Mantém o primeiro decoder da sessão; reinicializações posteriores são ignoradas.
        if (decoderNomeVideo == null) decoderNomeVideo = decoder
        // Se o resto do pipeline também já completou, emite sem esperar a folga.
        tentarEmitir()
    }

    /**
     * A format without colorInfo keeps the previous values. Unrecognised space or range constants
     * store null, and a later format overwrites earlier values. This callback never triggers
     * emission, so colour data is sent only if it arrives before the record goes out.
     */
    override fun onVideoInputFormatChanged(x: TempoEvento, formato: Formato, dec: AvaliacaoReuso?) {
        val cor = formato.colorInfo ?: return
        corEspaco = when (cor.colorSpace) {
            C.COLOR_SPACE_BT709 -> "BT.709"
            C.COLOR_SPACE_BT601 -> "BT.601"
            C.COLOR_SPACE_BT2020 -> "BT.2020"
            else -> null
        }
        corGama = when (cor.colorRange) {
            C.COLOR_RANGE_LIMITED -> "limitada (16-235)"
            C.COLOR_RANGE_FULL -> "completa (0-255)"
            else -> null
        }
    }

    /**
     * Falls back to the error code name when there is no message. An error after emission is
     * stored but not sent, because emitirSeAindaNao returns early.
     */
    override fun onPlayerError(x: TempoEvento, fb: ErroReproducao) {
        erro = fb.message ?: fb.errorCodeName
        // Erro encerra a sessão; emite sem esperar a folga.
        cancelarFolga()
        emitirSeAindaNao()
    }

    /**
     * Accumulates across the whole session; drops reported after emission are not sent.
     */
    override fun onDroppedVideoFrames(x: TempoEvento, quantidade: Int, msTotal: Long) {
        framesPerdidos += quantidade
    }

    /**
     * Track changes and audio decoder setup are received but recorded nowhere.
     */
    override fun onTracksChanged(x: TempoEvento, wq: Faixas) {}
    override fun onAudioDecoderInitialized(x: TempoEvento, s: String, iml: Long, dmsDesdeInicio: Long) {}

    // ── Helpers internos ──────────────────────────────────────────────────────

    /**
     * Emite assim que primeiroFrameMs, fimBufferMs e decoderNomeVideo estiverem presentes.
     * Com só parte deles, agenda a emissão para daqui a [FOLGA_MS], dando tempo aos eventos
     * que ainda faltam.
     */
    private fun tentarEmitir() {
        // Three outcomes: closed sessions are skipped; all three values present sends immediately;
        // a frame or end of buffering without the rest arms one timer. A decoder name alone arms
        // nothing.
        if (sessaoFechada) return
        if (primeiroFrameMs != null && fimBufferMs != null && decoderNomeVideo != null) {
            cancelarFolga()
            emitirSeAindaNao()
            return
        }
        // Sessão parcial: arma o timer uma única vez.
        if ((primeiroFrameMs != null || fimBufferMs != null) && folga == null) {
            // The Runnable clears folga before emitting, so the field never points at a callback
            // that has already run.
            val r = Runnable {
                folga = null
                emitirSeAindaNao()
            }
            folga = r
            handler.postDelayed(r, FOLGA_MS)
        }
    }

    // ── No-ops de OuvinteAnalytics ────────────────────────────────────────────

    override fun onAudioEnabled(x: TempoEvento, yg: ContadoresDecoder) {}
    /**
     * Audio, timeline, metadata, parameter and play/pause events do not affect the session record.
     */
    override fun onAudioDisabled(x: TempoEvento, yg: ContadoresDecoder) {}
    override fun onAudioInputFormatChanged(x: TempoEvento, jt1: Formato, dh: AvaliacaoReuso?) {}
    override fun onVideoEnabled(x: TempoEvento, yg: ContadoresDecoder) {}
    override fun onTimelineChanged(x: TempoEvento, motivo: Int) {}
    override fun onMediaItemTransition(x: TempoEvento, mediaItem: ItemMidia?, motivoTransicaoMediaItem: Int) {}
    override fun onMediaMetadataChanged(x: TempoEvento, q: MetadadosMidia) {}
    override fun onPlaybackParametersChanged(x: TempoEvento, hb: ParametrosReproducao) {}
    override fun onPlayWhenReadyChanged(x: TempoEvento, deveTocar: Boolean, razao: Int) {}
    override fun onIsLoadingChanged(x: TempoEvento, carregando: Boolean) {}
    override fun onIsPlayingChanged(x: TempoEvento, tocando: Boolean) {}
    override fun onSkipSilenceEnabledChanged(x: TempoEvento, ativado: Boolean) {}
    override fun onPlayerErrorChanged(x: TempoEvento, fb: ErroReproducao?) {}
    override fun onSurfaceSizeChanged(x: TempoEvento, largura: Int, altura: Int) {}
    override fun onVolumeChanged(x: TempoEvento, volume: Float) {}
    override fun onEvents(mb: Reprodutor, y: EventosReprodutor) {}
    /**
     * Older three-argument decoder callback; decoder names come only from the four-argument
     * override above.
     */
    @Suppress("DEPRECATION") override fun onVideoDecoderInitialized(atEventTime: TempoEvento, s: String, iml: Long) {}

    // ── No-ops adicionais ─────────────────────────────────────────────────────

    override fun onAudioAttributesChanged(x: TempoEvento, atributos: AtributosAudio) {}
    /**
     * Codec, sink and DRM errors seen here are not recorded; only onPlayerError fills erro and
     * closes the session.
     */
    override fun onAudioCodecError(x: TempoEvento, cause: Exception) {}
    override fun onAudioDecoderReleased(x: TempoEvento, s: String) {}
    override fun onAudioPositionAdvancing(x: TempoEvento, timestamp: Long) {}
    override fun onAudioSinkError(x: TempoEvento, cause: Exception) {}
    override fun onAudioTrackInitialized(x: TempoEvento, a: InfoAudioTrack) {}
    override fun onAudioTrackReleased(x: TempoEvento, a: InfoAudioTrack) {}
    override fun onAudioUnderrun(x: TempoEvento, bufferSize: Int, bufferSizeMs: Long, elapsedSinceLastFeedMs: Long) {}
    override fun onAvailableCommandsChanged(x: TempoEvento, ib: Comandos) {}
    override fun onBandwidthEstimate(x: TempoEvento, totalLoadTimeMs: Int, totalBytesLoaded: Long, bitrateEstimate: Long) {}
    override fun onCues(x: TempoEvento, ge: GrupoLegendas) {}
    override fun onDownstreamFormatChanged(x: TempoEvento, dados: DadosCarregamentoMidia) {}
    override fun onLoadCanceled(x: TempoEvento, d: InfoEventoCarregamento, o: DadosCarregamentoMidia) {}
    override fun onLoadError(x: TempoEvento, d: InfoEventoCarregamento, o: DadosCarregamentoMidia, erro: IOException, cancelado: Boolean) {}
    override fun onMetadata(x: TempoEvento, c: Metadados) {}
    override fun onPlaybackSuppressionReasonChanged(x: TempoEvento, motivo: Int) {}
    override fun onPlayerReleased(x: TempoEvento) {}
    override fun onPlaylistMetadataChanged(x: TempoEvento, q: MetadadosMidia) {}
    override fun onRepeatModeChanged(x: TempoEvento, motivoRepetir: Int) {}
    override fun onShuffleModeChanged(x: TempoEvento, aleatorioAtivado: Boolean) {}
    override fun onTrackSelectionParametersChanged(x: TempoEvento, parametros: ParametrosSelecaoFaixas) {}
    override fun onUpstreamDiscarded(x: TempoEvento, o: DadosCarregamentoMidia) {}
    override fun onVideoCodecError(x: TempoEvento, cause: Exception) {}
    override fun onVideoDecoderReleased(atEventTime: TempoEvento, s: String) {}
    override fun onVideoDisabled(x: TempoEvento, yg: ContadoresDecoder) {}
    override fun onVideoFrameProcessingOffset(x: TempoEvento, deslocamentoTotalUs: Long, quantidadeFrames: Int) {}

    // ── Assinaturas novas ─────────────────────────────────────────────────────

    override fun onAudioSessionIdChanged(x: TempoEvento, i: Int) {}
    /**
     * Device, DRM-key and seek-increment events leave the session fields unchanged.
     */
    override fun onDeviceInfoChanged(x: TempoEvento, wk: InfoDispositivo) {}
    override fun onDeviceVolumeChanged(x: TempoEvento, i: Int, atualizadoPorIsto: Boolean) {}
    override fun onDrmKeysLoaded(x: TempoEvento) {}
    override fun onDrmKeysRemoved(x: TempoEvento) {}
    override fun onDrmKeysRestored(x: TempoEvento) {}
    @Suppress("DEPRECATION") override fun onDrmSessionAcquired(x: TempoEvento) {}
    override fun onDrmSessionManagerError(x: TempoEvento, e: Exception) {}
    override fun onDrmSessionReleased(x: TempoEvento) {}
    override fun onMaxSeekToPreviousPositionChanged(x: TempoEvento, maxSeekToPreviousPositionMs: Long) {}
    override fun onSeekBackIncrementChanged(x: TempoEvento, seekBackMs: Long) {}
    override fun onSeekForwardIncrementChanged(x: TempoEvento, seekForwardMs: Long) {}

    // ── Sobrecargas deprecated ────────────────────────────────────────────────

    @Suppress("DEPRECATION") override fun onAudioDecoderInitialized(x: TempoEvento, s: String, iml: Long) {}
    /**
     * Deprecated overloads that do nothing, so state and loading changes are read only through the
     * newer callbacks.
     */
    @Suppress("DEPRECATION") override fun onCues(x: TempoEvento, listas: List<androidx.media3.common.text.Cue>) {}
    override fun onDrmSessionAcquired(x: TempoEvento, l: Int) {}
    @Suppress("DEPRECATION") override fun onLoadingChanged(atEventTime: TempoEvento, isLoading: Boolean) {}
    @Suppress("DEPRECATION") override fun onPlayerStateChanged(atEventTime: TempoEvento, playWhenReady: Boolean, playbackState: Int) {}
    @Suppress("DEPRECATION") override fun onPositionDiscontinuity(x: TempoEvento, l: Int) {}
    @Suppress("DEPRECATION") override fun onSeekStarted(x: TempoEvento) {}
    /**
     * Seeks and position jumps reset nothing, so buffering after a seek counts as a rebuffer once
     * startup buffering has ended.
     */
    override fun onPositionDiscontinuity(x: TempoEvento, oldPosition: InfoPosicao, newPosition: InfoPosicao, razao: Int) {}
    /**
     * Video size is not recorded; only colour info is taken from the video format.
     */
    override fun onVideoSizeChanged(x: TempoEvento, largura: TamanhoVideo) {}
    @Suppress("DEPRECATION") override fun onVideoSizeChanged(atEventTime: TempoEvento, l: Int, j: Int, m: Int, n: Float) {}
}
