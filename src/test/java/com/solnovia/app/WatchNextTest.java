/*
 * Exercises solnovia/watchnext against a TV provider registered under TvContract.AUTHORITY,
 * reading the Watch Next rows back through the content resolver. Broadcasts reporting programs the
 * user removed should be recorded once by WatchNextReceiver and listed by program id. A second
 * test swaps in Recusa, a provider that refuses every call, and expects neutral answers instead of
 * exceptions.
 */
package com.solnovia.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.media.tv.TvContract.WatchNextPrograms;
import android.net.Uri;

import com.solnovia.app.watchnext.WatchNextReceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.WatchNextProvider;

/** solnovia/watchnext on the TV provider, and the programs the user removes. */
@RunWith(RobolectricTestRunner.class)
public class WatchNextTest extends AppTest {

    private Object chamar(String metodo, Object argumentos) {
        return dart.chamar("solnovia/watchnext", metodo, argumentos).valor;
    }

    /**
     * Each row becomes "title@position", in the provider's query order.
     */
    private List<String> titulos() {
        List<String> titulos = new ArrayList<>();
        try (Cursor c = app.get().getContentResolver().query(WatchNextPrograms.CONTENT_URI,
                new String[]{WatchNextPrograms.COLUMN_TITLE, WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS},
                null, null, null)) {
            while (c.moveToNext()) titulos.add(c.getString(0) + "@" + c.getInt(1));
        }
        return titulos;
    }

    @Test
    public void publicarAtualizarRemoverLimparERemovidos() {
        // Registers WatchNextProvider for the TV authority, so the resolver queries reach it.
        Robolectric.setupContentProvider(WatchNextProvider.class, TvContract.AUTHORITY);
        assertEquals(true, chamar("disponivel", null));
        // Publishing without an id is refused.
        assertEquals(false, chamar("publicar", Map.of("titulo", "Sem id")));
        assertEquals(true, chamar("publicar", Map.of("id", "f1", "titulo", "Filme", "posicaoMs", 60000)));
        assertEquals(true, chamar("publicar", Map.of("id", "e2", "titulo", "Episódio", "tipo", "episodio")));
        // Publishing an existing id updates that row rather than adding another, so "Filme"
        // appears once at 120000.
        assertEquals(true, chamar("publicar", Map.of("id", "f1", "titulo", "Filme", "posicaoMs", 120000)));
        assertEquals(List.of("Filme@120000", "Episódio@0"), titulos());
        assertEquals(true, chamar("remover", Map.of("id", "e2")));
        // Removing the same id again returns false.
        assertEquals(false, chamar("remover", Map.of("id", "e2")));
        assertEquals(List.of("Filme@120000"), titulos());

        // O utilizador tira o filme da fila: o sistema avisa com o id do programa.
        var contexto = app.get().getApplicationContext();
        // Only id 1, which maps to f1, should be recorded. The ids -1 and 99, and the broadcast
        // with no id at 622, add nothing.
        for (long id : new long[]{-1, 99, 1}) {
            contexto.sendBroadcast(new Intent("android.media.tv.action.WATCH_NEXT_PROGRAM_BROWSABLE_DISABLED")
                    .setPackage(contexto.getPackageName()).putExtra("android.media.tv.extra.WATCH_NEXT_PROGRAM_ID", id));
        }
        contexto.sendBroadcast(new Intent("android.media.tv.action.WATCH_NEXT_PROGRAM_BROWSABLE_DISABLED")
                .setPackage(contexto.getPackageName()));
        // Delivery is awaited for up to 5 s.
        Dart.ate(() -> !((List<?>) chamar("listarRemovidosPeloUtilizador", null)).isEmpty(), 5_000);
        // Exactly one WatchNextReceiver must answer the action, so each broadcast is recorded
        // once.
        assertEquals(1, shadowOf(app.get().getApplication()).getReceiversForIntent(
                new Intent("android.media.tv.action.WATCH_NEXT_PROGRAM_BROWSABLE_DISABLED")).stream()
                .filter(r -> r instanceof WatchNextReceiver).count());
        assertEquals(List.of("f1"), chamar("listarRemovidosPeloUtilizador", null));
        // Forgetting a removed id returns null and empties the list.
        assertEquals(null, chamar("esquecerRemovido", Map.of("id", "f1")));
        assertEquals(List.of(), chamar("listarRemovidosPeloUtilizador", null));

        assertEquals(true, chamar("publicar", Map.of("id", "e3", "titulo", "Outro")));
        // limpar returns the number of rows it deleted: f1 and e3 give 2.
        assertEquals(2, chamar("limpar", null));
        assertEquals(List.of(), titulos());
    }

    /** A TV provider that refuses every call. */
    public static final class Recusa extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every data call throws SecurityException, while getType answers null.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { throw new SecurityException(); }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { throw new SecurityException(); }
        @Override public int delete(Uri u, String s, String[] a) { throw new SecurityException(); }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { throw new SecurityException(); }
    }

    @Test
    public void falhasDoFornecedorDaoValoresNeutros() {
        Robolectric.setupContentProvider(WatchNextProvider.class, TvContract.AUTHORITY);
        assertEquals(true, chamar("publicar", Map.of("id", "f1")));
        // Registering Recusa for the same authority replaces the working provider. Publish, clear
        // and remove must then answer false, 0 and false.
        Robolectric.setupContentProvider(Recusa.class, TvContract.AUTHORITY);
        assertEquals(false, chamar("publicar", Map.of("id", "f2")));
        assertEquals(0, chamar("limpar", null));
        assertEquals(false, chamar("remover", Map.of("id", "f1")));
    }
}
