/*
 * Keeps the app's programs in the Android TV Watch Next list in step with what Dart asks for.
 * publicar builds a provider row from a Dart map, then updates the row whose provider id it stored
 * earlier or inserts a new one and stores its id; remover and limpar delete rows and forget their
 * ids. All state lives in one SharedPreferences file: a long per Dart id under the PROGRAMA
 * prefix, plus a string set of Dart ids the user removed, which registarRemovido adds to and
 * esquecerRemovido takes from.
 */
package com.solnovia.app.watchnext

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.media.tv.TvContract
import android.media.tv.TvContract.WatchNextPrograms
import android.os.Build

/**
 * Os programas do app na fila "Continuar a ver" da Android TV ([WatchNextPrograms]).
 * As SharedPreferences guardam o id do provider de cada programa publicado, pelo id do Dart,
 * e os ids dos programas que o utilizador tirou da fila.
 */
class WatchNextStore(context: Context) {
    private val contexto = context.applicationContext
    /**
     * Program ids and the removidos set share this file, so programas reads only the keys with the
     * PROGRAMA prefix.
     */
    private val prefs = contexto.getSharedPreferences("watchnext", Context.MODE_PRIVATE)

    /** Há um provider de TV onde publicar (Android 8+). */
    fun disponivel(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
        contexto.contentResolver.acquireContentProviderClient(TvContract.AUTHORITY)
            ?.also { it.close() } != null

    /** Insere o programa do `id` do mapa, ou atualiza-o se já foi publicado. */
    fun publicar(dados: Map<*, *>): Boolean {
        // A map without a string id publishes nothing and returns false.
        val id = dados["id"] as? String ?: return false
        val valores = ContentValues().apply {
            put(WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID, id)
            put(WatchNextPrograms.COLUMN_TYPE, tipo(dados["tipo"]))
            put(WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE, WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE)
            put(WatchNextPrograms.COLUMN_TITLE, dados["titulo"] as? String)
            put(WatchNextPrograms.COLUMN_INTENT_URI, dados["link"] as? String)
            put(WatchNextPrograms.COLUMN_POSTER_ART_URI, dados["poster"] as? String)
            // Position and duration may arrive as any Number and are stored as Int; an absent or
            // non-numeric value is stored as null.
            put(WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS, (dados["posicaoMs"] as? Number)?.toInt())
            put(WatchNextPrograms.COLUMN_DURATION_MILLIS, (dados["duracaoMs"] as? Number)?.toInt())
            // Every publish sets the engagement time to now, whether the row is new or updated.
            put(WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, System.currentTimeMillis())
        }
        val resolver = contexto.contentResolver
        // -1 means this Dart id was never published.
        val existente = prefs.getLong(PROGRAMA + id, -1L)
        // Um programa que o sistema já apagou volta a ser inserido.
        if (existente >= 0 &&
            resolver.update(TvContract.buildWatchNextProgramUri(existente), valores, null, null) > 0
        ) return true
        // When the provider returns no URI, nothing is stored and false returns; otherwise the new
        // row's id is read from the URI and kept for later updates.
        val uri = resolver.insert(WatchNextPrograms.CONTENT_URI, valores) ?: return false
        prefs.edit().putLong(PROGRAMA + id, ContentUris.parseId(uri)).apply()
        return true
    }

    /** Apaga o programa deste app com o id do Dart. */
    fun remover(id: String): Boolean {
        val programa = prefs.getLong(PROGRAMA + id, -1L)
        if (programa < 0) return false
        // The mapping is dropped before the delete, so a row the provider no longer has still
        // leaves no mapping, and false returns.
        prefs.edit().remove(PROGRAMA + id).apply()
        return contexto.contentResolver.delete(TvContract.buildWatchNextProgramUri(programa), null, null) > 0
    }

    /** Apaga todos os programas deste app; devolve quantos foram apagados. */
    fun limpar(): Int = programas().keys.count { remover(it) }

    /** Regista o programa que o sistema diz que o utilizador tirou da fila. */
    internal fun registarRemovido(programId: Long) {
        // Finds the Dart id by provider id; a program this store never published is ignored.
        val id = programas().entries.firstOrNull { it.value == programId }?.key ?: return
        // Builds a new set instead of changing the one read from prefs.
        prefs.edit().putStringSet(REMOVIDOS, removidos() + id).apply()
    }

    /**
     * Sorted, so Dart gets the ids in a stable order.
     */
    fun removidosPeloUtilizador(): List<String> = removidos().sorted()

    fun esquecerRemovido(id: String) {
        prefs.edit().putStringSet(REMOVIDOS, removidos() - id).apply()
    }

    /**
     * A missing set reads as empty.
     */
    private fun removidos(): Set<String> = prefs.getStringSet(REMOVIDOS, null).orEmpty()

    /** Id do Dart → id do programa no provider. */
    private fun programas(): Map<String, Long> = prefs.all.entries
        .filter { it.key.startsWith(PROGRAMA) }
        .associate { it.key.removePrefix(PROGRAMA) to it.value as Long }

    /**
     * Any value other than "episodio" or "canal", null included, is published as a movie.
     */
    private fun tipo(tipo: Any?): Int = when (tipo) {
        "episodio" -> WatchNextPrograms.TYPE_TV_EPISODE
        "canal" -> WatchNextPrograms.TYPE_CHANNEL
        else -> WatchNextPrograms.TYPE_MOVIE
    }

    private companion object {
        const val PROGRAMA = "programa:"
        const val REMOVIDOS = "removidos"
    }
}
