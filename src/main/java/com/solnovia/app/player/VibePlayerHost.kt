package com.solnovia.app.player

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Surface

import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.extractor.DefaultExtractorsFactory

import java.util.Locale

/**
 * Dono do ExoPlayer interno (media3). Um único player reutilizado entre canais:
 * cada novo `abrir()` substitui a mídia em curso. Criado sob demanda.
 */
@UnstableApi
class VibePlayerHost(private val context: Context) {

    /** Seleção de faixas e teto de resolução do vídeo. */
    private val trackSelector = DefaultTrackSelector(context)

    /** LoadControl do buffer, com perfil e modo ao vivo ajustáveis. */
    private val loadControl = VibeLoadControl()

    /** Coletor de métricas; cada agregado é repassado ao listener. */
    private val metrics = VibePlayerMetrics { dados -> listener?.onMetrica(dados) }
    private var player: ExoPlayer? = null
    private var superficieAtual: Surface? = null
    var listener: Listener? = null
    private var erroAtual: String? = null
    private var ultimaInfo: Map<String, Any?>? = null
    private val handler = Handler(Looper.getMainLooper())
    private var pollRunnable: Runnable? = null

    /** Intervalo do poll de estado (ms), ajustado por `ritmoPoll`. */
    private var intervaloPollMs: Long = POLL_REPOUSO_MS

    /** Surface nativa opcional, controlada pela engine. */
    var superficieNativa: VibePlayerNativeSurface? = null

    /** Recebe as legendas (cues) a desenhar; lista vazia limpa a tela. */
    var aoCues: ((List<Cue>) -> Unit)? = null

    /** Recebe largura x altura do vídeo a cada mudança de tamanho. */
    var aoTamanhoVideo: ((Int, Int) -> Unit)? = null

    /** Recebe o estilo da legenda; ao ser definido, já recebe o estilo atual. */
    var aoEstiloLegenda: ((Float, Float, CoresLegenda) -> Unit)? = null
        set(value) {
            field = value
            // A new callback gets the current style at once, so it never waits for the next
            // estiloLegenda call.
            value?.invoke(tamanhoLegenda, posicaoLegenda, coresLegenda)
        }
    var tamanhoLegenda: Float = 1.0f
        private set
    var posicaoLegenda: Float = 0f
        private set
    var coresLegenda: CoresLegenda = CoresLegenda()
        private set

    /**
     * Adiciona uma legenda externa (.srt/.vtt/.ass/.ssa) ao item em reprodução e o reprepara
     * na posição atual.
     */
    fun legendaExterna(url: String) {
        val p = player ?: return
        val atual = p.currentMediaItem ?: return
        // Captured before setMediaItem resets the timeline.
        val posicao = p.currentPosition
        val sub = MediaItem.SubtitleConfiguration.Builder(Uri.parse(url))
            .setMimeType(mimeLegenda(Uri.parse(url).path ?: url))
            .setLanguage("ext") // marca a faixa externa
            .build()
        // Replaces every subtitle configuration with this one file, so an earlier external
        // subtitle is dropped, and reloads the item at the saved position.
        p.setMediaItem(atual.buildUpon().setSubtitleConfigurations(listOf(sub)).build(), posicao)
        p.prepare()
    }

    interface Listener {
        fun onEstado(
            fase: String,
            posicaoMs: Long,
            duracaoMs: Long,
            bufferMs: Long,
            erro: String?,
            faixasMudaram: Boolean,
            infoVideoMudou: Boolean,
            infoVideo: Map<String, Any?>?,
        )

        /** Métricas agregadas para o painel de estatísticas. */
        fun onMetrica(metricas: Map<String, Any?>)
    }

    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(state: Int) {
            // The idle state that comes with an error keeps it; any other state clears it, so the
            // "erro" phase lasts until the player is prepared again.
            if (state != Player.STATE_IDLE) erroAtual = null
            emitir(false)
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) = emitir(false)

        override fun onPlayerError(error: PlaybackException) {
            erroAtual = error.message ?: error.errorCodeName
            emitir(false)
        }

        override fun onTracksChanged(tracks: Tracks) = emitir(true)

        // Without a callback, the cues are dropped.
        override fun onCues(cueGroup: CueGroup) = aoCues?.let { it(cueGroup.cues) } ?: Unit

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            emitir(false)
            aoTamanhoVideo?.let { it(videoSize.width, videoSize.height) }
        }
    }

    /**
     * Estatísticas atuais da mídia (dimensões, fps, codecs, bitrate, HDR) lidas dos
     * `Format` de vídeo e áudio, ou `null` quando não há nenhum dos dois.
     */
    private fun infoVideo(player: ExoPlayer?): Map<String, Any?>? {
        if (player == null) return null
        val vf: Format? = player.videoFormat
        val af: Format? = player.audioFormat
        if (vf == null && af == null) return null
        val transfer: Int? = vf?.colorInfo?.colorTransfer
        // HDR means a PQ (ST 2084) or HLG transfer. It is false when there is no video format.
        val isHdr: Boolean = transfer == C.COLOR_TRANSFER_ST2084 || transfer == C.COLOR_TRANSFER_HLG
        // An unknown frame rate is stored as a negative value, so only positive rates count.
        val fps: Number? = vf?.frameRate
            ?.takeIf { it > 0f }
            ?.toDouble()
        // Bitrate do vídeo; sem ele, o do áudio.
        val bitrate: Number? = vf?.bitrate?.takeIf { it != Format.NO_VALUE }
            ?: af?.bitrate?.takeIf { it != Format.NO_VALUE }
        return mapOf(
            "largura" to vf?.width?.takeIf { it != Format.NO_VALUE },
            "altura" to vf?.height?.takeIf { it != Format.NO_VALUE },
            "fps" to fps,
            "codecVideo" to vf?.sampleMimeType,
            "codecAudio" to af?.sampleMimeType,
            "bitrate" to bitrate,
            "hdr" to isHdr,
        )
    }

    private fun fase(player: ExoPlayer?): String {
        // A stored error outranks any player state.
        if (erroAtual != null) return "erro"
        if (player == null) return "parado"
        return when (player.playbackState) {
            Player.STATE_BUFFERING -> "aCarregar"
            Player.STATE_READY ->
                if (player.playbackState == Player.STATE_READY && player.isPlaying) "aTocar" else "emPausa"
            Player.STATE_ENDED -> "terminado"
            else -> "parado"
        }
    }

    private fun playerOuCriar(): ExoPlayer {
        player?.let { return it }
        val novo = ExoPlayer.Builder(context)
            .setTrackSelector(trackSelector)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(mediaSourceFactory())
            .setRenderersFactory(renderersFactory())
            .setVideoChangeFrameRateStrategy(C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_OFF)
            .build()
        novo.addListener(playerListener)
        // Coletor de métricas ligado a cada player criado.
        novo.addAnalyticsListener(metrics)
        // Foreground mode keeps the player's renderer resources while idle between channels;
        // libertar() turns it off before release.
        novo.setForegroundMode(true)
        player = novo
        // Reapplies a surface that was attached with anexarSuperficie before any player existed.
        novo.setVideoSurface(superficieAtual)
        return novo
    }

    /** Renderers padrão, com recurso a outro decoder quando o primeiro falha. */
    private fun renderersFactory(): DefaultRenderersFactory =
        DefaultRenderersFactory(context)
            .setEnableDecoderFallback(true)

    /** Fonte de mídia sobre HTTP, com busca em bitrate constante nos extratores. */
    private fun mediaSourceFactory(): DefaultMediaSourceFactory {
        // Lets the player seek in files without a seek index by assuming a constant bitrate.
        val extratores = DefaultExtractorsFactory().setConstantBitrateSeekingEnabled(true)
        return DefaultMediaSourceFactory(httpDataSourceFactory(), extratores)
    }

    /** HTTP com o User-Agent do app, redirects entre protocolos e timeouts de 8 s. */
    private fun httpDataSourceFactory() =
        DefaultHttpDataSource.Factory().apply {
            setUserAgent(USER_AGENT)
            // Follows redirects between http and https.
            setAllowCrossProtocolRedirects(true)
            setConnectTimeoutMs(8_000)
            setReadTimeoutMs(8_000)
        }

    /**
     * Abre a URL; fora do modo ao vivo começa em [posicaoMs]. [trocaDeFonte] indica que a
     * abertura vem de `trocarFonte`.
     */
    fun abrir(url: String, posicaoMs: Long, aoVivo: Boolean, cliqueEpochMs: Long?, trocaDeFonte: Boolean = false) {
        erroAtual = null
        ultimaInfo = null
        limparLegendas()
        // Read before playerOuCriar(), which always leaves a player, so the metrics can tell a
        // reused player from a freshly built one.
        val jaAquecido = player != null
        val p = playerOuCriar()
        metrics.iniciarSessao(cliqueEpochMs, aoVivo, jaAquecido, trocaDeFonte)
        // A seleção de faixas é global: sem isto, a escolha do canal anterior passaria ao próximo.
        limparEscolhasDeFaixa()
        loadControl.setAoVivo(aoVivo)
        val item = itemDeMedia(url, aoVivo)
        // Live streams ignore posicaoMs and start at the default position, the live edge.
        p.setMediaItem(item, if (aoVivo) C.TIME_UNSET else posicaoMs)
        p.playWhenReady = true
        p.prepare()
        iniciarPoll()
    }

    fun anexarSuperficie(surface: Surface?) {
        superficieAtual = surface
        player?.setVideoSurface(surface)
    }

    fun reproduzir() {
        player?.play()
    }

    fun pausar() {
        player?.pause()
    }

    fun parar() {
        pararPoll()
        erroAtual = null
        ultimaInfo = null
        limparLegendas()
        val p = player ?: return
        p.stop()
        // With no media items, estaOcioso() returns true.
        p.clearMediaItems()
        limparEscolhasDeFaixa()
        // Detaches the surface and attaches the stored one again, so the next abrir renders
        // without a new anexarSuperficie call.
        p.clearVideoSurface()
        p.setVideoSurface(superficieAtual)
    }

    fun libertar() {
        pararPoll()
        player?.setForegroundMode(false)
        player?.release()
        // A later abrir or prepararMotor builds a new player. With superficieAtual also cleared,
        // it has no surface until anexarSuperficie runs again.
        player = null
        superficieAtual = null
    }

    /** Troca a mídia sem soltar o player; sem player, abre normalmente. */
    fun trocarFonte(url: String, aoVivo: Boolean, cliqueEpochMs: Long?) {
        val p = player
        if (p == null) {
            abrir(url, 0L, aoVivo, cliqueEpochMs)
            return
        }
        // Stops first so the buffered media is discarded before the load control frees idle
        // blocks.
        p.stop()
        loadControl.libertarBlocosOciosos()
        abrir(url, 0L, aoVivo, cliqueEpochMs, true)
    }

    fun perfilBuffer(perfil: String) {
        loadControl.setPerfil(
            when (perfil) {
                "rapido" -> VibeLoadControl.Perfil.RAPIDO
                "estavel" -> VibeLoadControl.Perfil.ESTAVEL
                else -> VibeLoadControl.Perfil.AUTOMATICO
            },
        )
    }

    fun prepararMotor() {
        playerOuCriar()
    }

    /** `true` quando não há item de mídia carregado. */
    fun estaOcioso(): Boolean = player?.currentMediaItem == null

    fun mostrarSuperficieNativa(conteudo: String) = superficieNativa?.mostrar(conteudo)

    fun esconderSuperficieNativa() = superficieNativa?.esconder()

    fun definirAspetoNativo(aspeto: String) = superficieNativa?.definirAspeto(aspeto)

    /** Tamanho (0.5–2.0), posição (0–0.8) e cores da legenda, repassados a `aoEstiloLegenda`. */
    fun estiloLegenda(tamanho: Float, posicao: Float, cores: CoresLegenda = coresLegenda) {
        // Out-of-range values are clamped, not rejected, e.g. 3.0 becomes 2.0.
        tamanhoLegenda = tamanho.coerceIn(0.5f, 2.0f)
        posicaoLegenda = posicao.coerceIn(0f, 0.8f)
        coresLegenda = cores
        aoEstiloLegenda?.invoke(tamanhoLegenda, posicaoLegenda, coresLegenda)
    }

    /** Poll ativo (mais frequente) ou de repouso; reinicia o poll em curso se o intervalo mudar. */
    fun ritmoPoll(ativo: Boolean) {
        val intervalo = if (ativo) POLL_ATIVO_MS else POLL_REPOUSO_MS
        if (intervalo != intervaloPollMs) {
            intervaloPollMs = intervalo
            // With no poll running, only the interval is stored, and it applies at the next
            // iniciarPoll.
            if (pollRunnable != null) iniciarPoll()
        }
    }

    private fun iniciarPoll() {
        // Stops any running chain first, so only one runnable ever reschedules itself.
        pararPoll()
        val r = object : Runnable {
            override fun run() {
                emitir(false)
                // Reads the interval again on every round, so a change also affects a chain that
                // is still running.
                handler.postDelayed(this, intervaloPollMs)
            }
        }
        pollRunnable = r
        // Posted without a delay, so the first state report comes right away.
        handler.post(r)
    }

    private fun pararPoll() {
        pollRunnable?.let { handler.removeCallbacks(it) }
        pollRunnable = null
    }

    private fun limparLegendas() {
        aoCues?.invoke(emptyList())
    }

    companion object {
        private const val USER_AGENT: String = "SolnoVia/1.0 (Android TV)"

        private const val POLL_ATIVO_MS = 250L
        private const val POLL_REPOUSO_MS = 1000L
    }

    /**
     * Reativa as faixas de áudio e legenda e remove os overrides: abrir um canal novo nunca
     * pode carregar a faixa escolhida no canal anterior.
     */
    private fun limparEscolhasDeFaixa() {
        val builder = trackSelector.buildUponParameters()
            .clearOverridesOfType(C.TRACK_TYPE_AUDIO)
            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
            .setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
        trackSelector.setParameters(builder.build())
    }

    /** Lista as faixas suportadas de áudio/legenda (id, título, idioma, canais, codec). */
    fun faixas(): Map<String, List<Map<String, Any?>>> {
        val audio = mutableListOf<Map<String, Any?>>()
        val legenda = mutableListOf<Map<String, Any?>>()
        // With no player, both lists come back empty, never null.
        val groups = player?.currentTracks?.groups ?: return mapOf("audio" to audio, "legenda" to legenda)
        // gi counts every group, including video ones, so ids match the indexes of
        // currentTracks.groups that escolherFaixa uses.
        for ((gi, group) in groups.withIndex()) {
            for (fi in 0 until group.length) {
                // Tracks the device can't play are hidden, but indexes are not renumbered. For
                // example, id "2:1" still means group 2, track 1.
                if (group.getTrackSupport(fi) != C.FORMAT_HANDLED) continue
                val f = group.getTrackFormat(fi)
                val dados = mapOf(
                    "id" to "$gi:$fi",
                    "titulo" to f.label,
                    "idioma" to f.language,
                    "canais" to if (f.channelCount == Format.NO_VALUE) null else f.channelCount,
                    "codec" to f.sampleMimeType,
                )
                when (group.type) {
                    C.TRACK_TYPE_AUDIO -> audio.add(dados)
                    C.TRACK_TYPE_TEXT -> legenda.add(dados)
                }
            }
        }
        return mapOf("audio" to audio, "legenda" to legenda)
    }

    /** Seleciona faixa de áudio pelo `id` ("grupo:faixa") da lista `audio`. `null` volta
     * à seleção automática. */
    fun escolherAudio(id: String?) = escolherFaixa(C.TRACK_TYPE_AUDIO, id)

    /** Seleciona faixa de legenda pelo `id` ("grupo:faixa") da lista `legenda`. `null`
     * desliga as legendas. */
    fun escolherLegenda(id: String?) = escolherFaixa(C.TRACK_TYPE_TEXT, id)

    private fun escolherFaixa(tipo: @C.TrackType Int, id: String?) {
        val p = player ?: return
        val groups = p.currentTracks.groups
        val builder = trackSelector.buildUponParameters()
        // Starts from a clean state for this type. Without an override, audio falls back to
        // automatic selection.
        builder.setTrackTypeDisabled(tipo, false)
        builder.clearOverridesOfType(tipo)
        if (id != null) {
            // A malformed id such as "x" or "3" adds no override, which leaves automatic
            // selection.
            val partes = id.split(":")
            val gi = partes.getOrNull(0)?.toIntOrNull()
            val fi = partes.getOrNull(1)?.toIntOrNull()
            if (gi != null && fi != null) {
                groups.getOrNull(gi)?.mediaTrackGroup?.let { g ->
                    builder.addOverride(TrackSelectionOverride(g, fi))
                }
            }
        } else if (tipo == C.TRACK_TYPE_TEXT) {
            // A null subtitle choice turns text tracks off. A null audio choice only removes the
            // override.
            builder.setTrackTypeDisabled(tipo, true)
        }
        trackSelector.setParameters(builder.build())
    }

    /** Define o teto de altura do vídeo em px; ≤0 remove o teto. */
    fun qualidadeMaxima(alturaMax: Int) {
        val builder = trackSelector.buildUponParameters()
        if (alturaMax <= 0) {
            // Width is never capped. Only height limits the selection, e.g. 720 allows any width
            // up to 720 px high.
            builder.setMaxVideoSize(Int.MAX_VALUE, Int.MAX_VALUE)
        } else {
            builder.setMaxVideoSize(Int.MAX_VALUE, alturaMax)
        }
        trackSelector.setParameters(builder.build())
    }

    fun saltarPara(posicaoMs: Long) {
        player?.seekTo(posicaoMs)
    }

    fun volume(valor: Float) {
        player?.volume = valor.coerceIn(0f, 1f)
    }

    /** Velocidade da reprodução, limitada a `0.25`…`4.0`. */
    fun velocidade(valor: Float) {
        player?.playbackParameters = PlaybackParameters(valor.coerceIn(0.25f, 4.0f))
    }

    /**
     * Monta o `MediaItem` com o MIME deduzido da extensão do caminho da URL (sem query).
     * Ao vivo, um caminho sem extensão é tratado como MPEG-TS.
     */
    private fun itemDeMedia(url: String, aoVivo: Boolean): MediaItem {
        // Uri.path excludes the query, so "/live/Canal.M3U8?t=1" becomes "/live/canal.m3u8" and
        // matches HLS.
        val caminho = (Uri.parse(url).path ?: "").lowercase(Locale.ROOT)
        val mime = when {
            caminho.endsWith(".m3u8") -> MimeTypes.APPLICATION_M3U8
            caminho.endsWith(".ts") -> MimeTypes.VIDEO_MP2T
            caminho.endsWith(".mp4") || caminho.endsWith(".m4v") -> MimeTypes.VIDEO_MP4
            caminho.endsWith(".mkv") -> MimeTypes.VIDEO_MATROSKA
            // Any dot in the path counts, including one in a directory name: "/a.b/stream" is not
            // treated as TS.
            aoVivo && !caminho.contains('.') -> MimeTypes.VIDEO_MP2T
            else -> null
        }
        // A null MIME leaves the format for the media source factory to work out.
        return MediaItem.Builder()
            .setUri(url)
            .setMimeType(mime)
            .build()
    }

    /** MIME da legenda externa pela extensão do caminho da URL, sem query (default subrip). */
    private fun mimeLegenda(url: String): String = when {
        url.endsWith(".vtt", ignoreCase = true) -> MimeTypes.TEXT_VTT
        url.endsWith(".ass", ignoreCase = true) -> MimeTypes.TEXT_SSA
        url.endsWith(".ssa", ignoreCase = true) -> MimeTypes.TEXT_SSA
        else -> MimeTypes.APPLICATION_SUBRIP
    }

    private fun emitir(faixasMudaram: Boolean) {
        val p = player
        // Guarda a última info de vídeo para sinalizar ao listener quando ela muda.
        val info = infoVideo(p)
        // Maps compare by content, so a new map holding the same values is not a change.
        val mudouInfo = info != ultimaInfo
        if (mudouInfo) ultimaInfo = info
        // ultimaInfo stays up to date even with no listener, so attaching one later does not
        // report a stale change.
        val l = listener ?: return
        l.onEstado(
            fase = fase(p),
            posicaoMs = p?.currentPosition ?: 0,
            duracaoMs = p?.duration?.takeIf { it != C.TIME_UNSET } ?: 0,
            bufferMs = p?.bufferedPosition ?: 0,
            erro = erroAtual,
            faixasMudaram = faixasMudaram,
            infoVideoMudou = mudouInfo,
            infoVideo = info,
        )
    }

}
