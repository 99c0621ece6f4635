/*
 * A single-method interface, so a Kotlin lambda can receive each session's field map.
 */
package unnamed

/** Recebe os campos de uma sessão de métricas do player. */
fun interface ReceptorSessao {
    fun receber(dados: Map<String, Any?>)
}
