/*
 * Connects a method channel and an event stream to a VibePlayerHost. Each incoming call is matched
 * by name. Its arguments are read with defaults, and it becomes one host command followed by one
 * reply. Names with no match get notImplemented. In the other direction, the constructor installs
 * a host listener that turns state and metric callbacks into maps and pushes them through the
 * current event sink. onListen sets that sink and onCancel clears it, so events raised while
 * nobody listens are dropped.
 */
package com.solnovia.app.player

import java.util.Collections
import kotlin.Pair as ValuePair
import unnamed.ChannelEventSink
import unnamed.ChannelResult
import unnamed.ChannelStreamHandler
import unnamed.MethodCall
import unnamed.MethodCallHandler

/**
 * Ponte entre os canais Flutter e o [VibePlayerHost]: traduz as chamadas de método em comandos
 * do host e reencaminha os eventos do host (estado e métricas) para o sink de eventos.
 */
class VibePlayerPlugin(private val host: VibePlayerHost) : MethodCallHandler, ChannelStreamHandler {

    /**
     * Sink from the latest onListen. It is null before any listener attaches and after onCancel,
     * and enviar then sends nothing.
     */
    private var sink: ChannelEventSink? = null

    /**
     * The listener is installed at construction, so the host can report before onListen runs. Such
     * early events go nowhere because no sink exists yet.
     */
    init {
        // O host empurra eventos; este plugin só os traduz para o canal.
        host.listener = object : VibePlayerHost.Listener {
            // Each state callback becomes one map with "tipo" set to "estado" and every argument
            // under its own key. A null erro or infoVideo is sent as a null value rather than left
            // out.
            override fun onEstado(
                fase: String, posicaoMs: Long, duracaoMs: Long, bufferMs: Long, erro: String?,
                faixasMudaram: Boolean, infoVideoMudou: Boolean, infoVideo: Map<String, Any?>?,
            ) = enviar(mapOf(
                ValuePair("tipo", "estado"), ValuePair("fase", fase), ValuePair("posicaoMs", posicaoMs),
                ValuePair("duracaoMs", duracaoMs), ValuePair("bufferMs", bufferMs), ValuePair("erro", erro), ValuePair("faixasMudaram", faixasMudaram), ValuePair("infoVideoMudou", infoVideoMudou), ValuePair("infoVideo", infoVideo),
            ))

            override fun onMetrica(dados: Map<String, Any?>) {
                // "tipo" vem primeiro; os dados da métrica podem sobrepô-lo.
                val evento = LinkedHashMap<String, Any?>(Collections.singletonMap("tipo", "metrica"))
                // putAll copies dados after "tipo". A "tipo" key in dados keeps the first position
                // in the LinkedHashMap but takes the new value, e.g. dados {"tipo" to "x"} gives
                // {"tipo" to "x", ...}.
                evento.putAll(dados)
                enviar(evento)
            }
        }
    }

    // --- EventChannel ---

    override fun onListen(arguments: Any?, events: ChannelEventSink?) { sink = events }

    /**
     * After this, enviar does nothing until the next onListen supplies a sink.
     */
    override fun onCancel(arguments: Any?) { sink = null }

    /** Envia um mapa até ao Dart (usado para todos os eventos vindos do host). */
    private fun enviar(m: Map<String, Any?>) {
        // Without a sink the map is discarded. There is no queue for later delivery.
        sink?.success(m)
    }

    // --- MethodChannel ---

    override fun onMethodCall(call: MethodCall, result: ChannelResult) {
        when (call.method) {
            "abrir" -> {
                // Without "url" the call ends with error code "sem_url" and the host is not
                // touched. The return leaves onMethodCall, so no success reply follows the error.
                val url = call.argument<String>("url") ?: return result.error("sem_url", "abrir() precisa de 'url'", null)
                // Numbers are read as Number and then converted, so both Int and Long arguments
                // work. comecarEmMs defaults to 0 and aoVivo to false, while a missing
                // cliqueEpochMs stays null.
                host.abrir(
                    url = url,
                    posicaoMs = call.argument<Number>("comecarEmMs")?.toLong() ?: 0L,
                    aoVivo = call.argument<Boolean>("aoVivo") ?: false,
                    cliqueEpochMs = call.argument<Number>("cliqueEpochMs")?.toLong(),
                )
                // The reply is sent only after host.abrir returns. If abrir throws, no reply is
                // sent here.
                result.success(null)
            }
            "trocarFonte" -> {
                val url =
                    call.argument<String>("url") ?: return result.error("sem_url", "trocarFonte() precisa de 'url'", null)
                // Same handling as abrir, except that no start position is read.
                host.trocarFonte(
                    url = url,
                    aoVivo = call.argument<Boolean>("aoVivo") ?: false,
                    cliqueEpochMs = call.argument<Number>("cliqueEpochMs")?.toLong(),
                )
                result.success(null)
            }
            "prepararMotor" -> {
                host.prepararMotor()
                result.success(null)
            }
            "pausar" -> { host.pausar(); result.success(null) }
            "reproduzir" -> { host.reproduzir(); result.success(null) }
            "parar" -> { host.parar(); result.success(null) }
            "velocidade" -> {
                // A missing valor gives 1f. A double such as 1.5 arrives as 1.5f.
                val v = (call.argument<Number>("valor"))?.toFloat() ?: 1f
                host.velocidade(v)
                result.success(null)
            }
            "saltarPara" -> {
                // A missing posicaoMs seeks to 0.
                val ms = (call.argument<Number>("posicaoMs"))?.toLong() ?: 0L
                host.saltarPara(ms)
                result.success(null)
            }
            "volume" -> {
                // A missing valor gives 1f, the same default as velocidade.
                val v = (call.argument<Number>("valor"))?.toFloat() ?: 1f
                host.volume(v)
                result.success(null)
            }
            "qualidadeMaxima" -> {
                // toInt truncates a fractional height, e.g. 720.9 becomes 720. A missing altura
                // passes 0, and the host decides what that means.
                val altura = (call.argument<Number>("altura"))?.toInt() ?: 0
                host.qualidadeMaxima(altura)
                result.success(null)
            }
            "faixas" -> result.success(host.faixas())
            "escolherAudio" -> { host.escolherAudio(call.argument("id")); result.success(null) }
            "escolherLegenda" -> { host.escolherLegenda(call.argument("id")); result.success(null) }
            "legendaExterna" -> {
                // Same missing-url error as abrir and trocarFonte.
                val url = call.argument<String>("url") ?: return result.error("sem_url", "legendaExterna() precisa de 'url'", null)
                host.legendaExterna(url)
                result.success(null)
            }
            "estiloLegenda" -> {
                // Missing size gives 1f and missing position gives 0f.
                val tamanho = (call.argument<Number>("tamanho"))?.toFloat() ?: 1f
                val posicao = (call.argument<Number>("posicao"))?.toFloat() ?: 0f
                // Colours are cut to Int. 0xFFFFFFFF.toInt() is -1 (all 32 bits set), and a caller
                // sending 0xFFFFFFFF as a Long also gets -1, because toInt keeps the low 32 bits.
                // Both booleans default to true.
                val cores = CoresLegenda(
                    texto = (call.argument<Number>("corTexto"))?.toInt() ?: 0xFFFFFFFF.toInt(),
                    fundo = (call.argument<Number>("corFundo"))?.toInt() ?: 0x00000000,
                    contorno = call.argument<Boolean>("contorno") ?: true,
                    padrao = call.argument<Boolean>("padrao") ?: true,
                )
                host.estiloLegenda(tamanho, posicao, cores)
                result.success(null)
            }
            "ritmoPoll" -> {
                // Missing flag is treated as false.
                val controlosVisiveis = call.argument<Boolean>("controlosVisiveis") ?: false
                host.ritmoPoll(controlosVisiveis)
                result.success(null)
            }
            "perfilBuffer" -> {
                // A missing profile name falls back to "automatico".
                val perfil = call.argument<String>("perfil") ?: "automatico"
                host.perfilBuffer(perfil)
                result.success(null)
            }
            "definirAspetoNativo" -> {
                // Both aspect calls fall back to "automatico" when no aspect is given.
                val aspeto = call.argument<String>("aspeto") ?: "automatico"
                host.definirAspetoNativo(aspeto)
                result.success(null)
            }
            "mostrarSuperficieNativa" -> {
                val aspeto = call.argument<String>("aspeto") ?: "automatico"
                host.mostrarSuperficieNativa(aspeto)
                result.success(null)
            }
            "esconderSuperficieNativa" -> {
                host.esconderSuperficieNativa()
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }
}
