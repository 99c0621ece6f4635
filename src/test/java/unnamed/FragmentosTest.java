/*
 * Runs the fragments under Robolectric with real Android resources and an app files folder. The
 * preference test writes four kinds of value through the setter lambdas and reads them back
 * through ler from a separately built StoreImpl. The failure test spoils the store file and
 * expects a ReadFailure instead of a state. The lock test uses Fim as the continuation a queued
 * block reports to, then checks run order and release on both return and throw. The last two tests
 * resume a suspended action lambda by hand and check that DrawableManager sets and clears a tint
 * filter.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;

import com.solnovia.app.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library fragments on their stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class FragmentosTest {
    /**
     * Robolectric's application; the store keeps its file under this context's files folder, at
     * the path the failure test overwrites.
     */
    private final Context contexto = RuntimeEnvironment.getApplication();

    /**
     * Runs the read lambda with no continuation and fails the test unless the second value of the
     * pair is true; the first value is returned, a StoreState or a ReadFailure in the tests below.
     */
    private static Object ler(StoreImpl store) {
        Pair<?, ?> par = (Pair<?, ?>) new ReadStateLambda(store, null).invoke(null);
        assertEquals(true, par.getSecond());
        return par.getFirst();
    }

    @Test
    public void preferenciasDeCadaTipoFicamGuardadas() {
        var plugin = new PreferencesPlugin(contexto);
        // Each setter runs with a null scope and a null continuation; the boolean one must return
        // UnitValue.INSTANCE rather than the suspension marker.
        assertSame(UnitValue.INSTANCE, new SetBooleanLambda("ligado", plugin, true, null).invoke(null, null));
        new SetDoubleLambda("volume", plugin, 0.75, null).invoke(null, null);
        new SetLongLambda("visto", plugin, 1234567890123L, null).invoke(null, null);
        // The string setter takes the plugin first and a trailing 5, unlike the other three
        // setters, which take the key first.
        new SetStringLambda(plugin, "nome", "Solnovia", null, 5).invoke(null, null);
        // A StoreImpl built here, apart from the plugin, must see all four writes, so the values
        // have to be on the context's storage and not only inside the plugin.
        var valores = ((StoreState) ler(new StoreImpl(contexto))).getValues();
        assertEquals(true, valores.get("ligado"));
        // 0.75 is exact in binary, so the boxed Double compares equal without a tolerance.
        assertEquals(0.75, valores.get("volume"));
        // 1234567890123 is beyond int range (about 2.1e9), so this checks that the long is stored
        // without truncation.
        assertEquals(1234567890123L, valores.get("visto"));
        assertEquals("Solnovia", valores.get("nome"));

        // With a null context, a write must fail with an IllegalStateException whose message
        // mentions context.
        var semContexto = new PreferencesPlugin(null);
        try {
            new SetBooleanLambda("x", semContexto, true, null).invoke(null, null);
            // Reached only if the write returned normally.
            throw new AssertionError("escreveu sem contexto");
        } catch (IllegalStateException esperado) {
            assertTrue(esperado.getMessage().contains("context"));
        }
    }

    @Test
    public void leituraFalhadaLevaAContagem() throws Exception {
        var store = new StoreImpl(contexto);
        // Writes once so that the store's datastore folder exists; Files.write below does not
        // create missing parent folders.
        store.updateData(new EditTransform(new SetValueTransform(new PreferenceKey("a"), 1), null, 1), null);
        File ficheiro = new File(contexto.getFilesDir(), "datastore/preferences.store");
        // Three bytes replace the stored data, so the next read cannot parse it.
        Files.write(ficheiro.toPath(), new byte[]{1, 2, 3});
        var falha = (ReadFailure) ler(store);
        // The failure carries the coordinator's current count, which the test pins to 5 after one
        // write and this failed read.
        assertEquals(store.coordinator().currentCount(), falha.getCount());
        assertEquals(5, falha.getCount());
        assertNotNull(falha.getFailure());
    }

    /** A continuation that keeps what it is resumed with. */
    private static final class Fim extends BaseContinuation {
        /**
         * Holds the last result given to invokeSuspend; its completion is null, so
         * BaseContinuation.resumeWith stops here.
         */
        Object valor;

        Fim() {
            super(null);
        }

        @Override public Object invokeSuspend(Object result) {
            valor = result;
            return result;
        }
    }

    @Test
    public void lockEsperaETryLock() {
        var coordenador = new ProcessCoordinator("teste");
        List<String> ordem = new ArrayList<>();
        var fim = new Fim();
        // The outer lock has no continuation, takes the free mutex and runs its block at once.
        Object resultado = coordenador.lock(frame -> {
            ordem.add("A");
            // The mutex is held, so this nested lock cannot run now: it returns the suspension
            // marker and keeps fim to resume later.
            assertSame(CoroutineState.COROUTINE_SUSPENDED, coordenador.lock(f -> {
                ordem.add("B");
                return "b";
            }, fim));
            // tryLock passes its block whether it got the lock; while the outer block holds it,
            // that value is false.
            assertEquals(false, coordenador.tryLock((obtido, f) -> obtido, null));
            ordem.add("fim de A");
            return "a";
        }, null);
        assertEquals("a", resultado);
        // B runs only after the outer block returns and frees the mutex, so it comes after "fim de
        // A".
        assertEquals(List.of("A", "fim de A", "B"), ordem);
        // B's "b" reaches fim through the continuation that the nested lock kept.
        assertEquals("b", fim.valor);
        // With both blocks done the mutex is free, so tryLock gets it.
        assertEquals(true, coordenador.tryLock((obtido, f) -> obtido, null));

        try {
            // A block that throws must pass its exception on to the caller and still free the
            // mutex, which is checked by taking it directly.
            coordenador.lock(frame -> { throw new IllegalArgumentException("falhou"); }, null);
            throw new AssertionError("não falhou");
        } catch (IllegalArgumentException esperado) {
            assertTrue(coordenador.getMutex().tryLock());
        }
    }

    @Test
    public void lambdasDeAcaoECiclo() {
        // An action that does not suspend gives its value, 42, straight back.
        assertEquals(42, new RunActionLambda(c -> 42, null).invoke(null));
        CoroutineContinuation[] guardada = new CoroutineContinuation[1];
        var fim = new Fim();
        // This action keeps its continuation and suspends, so invokeSuspend returns the marker and
        // nothing reaches fim yet.
        var suspensa = new RunActionLambda(c -> {
            guardada[0] = c;
            return CoroutineState.COROUTINE_SUSPENDED;
        }, fim);
        assertSame(CoroutineState.COROUTINE_SUSPENDED, suspensa.invokeSuspend(UnitValue.INSTANCE));
        // Resuming the kept continuation with 7 carries 7 through to fim.
        guardada[0].resumeWith(7);
        assertEquals(7, fim.valor);

        // With no items to go through, the loop lambda returns its first argument, "x", unchanged.
        assertEquals("x", new ItemLoopLambda(List.of(), new ArrayList<>(), null).invoke("x", null));
    }

    @Test
    public void tintaAplicadaELimpa() {
        DrawableManager.install();
        var gestor = DrawableManager.instance;
        // A second install must keep the first instance.
        DrawableManager.install();
        assertSame(gestor, DrawableManager.instance);
        // hooks starts null in ResourceManager, so a non-null value shows that install set it.
        assertNotNull(ResourceManager.get().hooks);
        // Loads a real app drawable through the installed manager.
        assertNotNull(gestor.getDrawable(contexto, R.drawable.logo_arranque));

        var desenho = new ColorDrawable(Color.WHITE);
        var tinta = new TintInfo();
        // A tint list with no tint mode must give a filter in the list's colour with SRC_IN,
        // ResourceManager.DEFAULT_MODE.
        tinta.hasTintList = true;
        tinta.tintList = ColorStateList.valueOf(Color.RED);
        DrawableManager.tintDrawable(desenho, tinta, new int[0]);
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), desenho.getColorFilter());
        tinta.hasTintList = false;
        // Without a tint list, the same drawable's filter must be cleared to null.
        DrawableManager.tintDrawable(desenho, tinta, new int[0]);
        assertNull(desenho.getColorFilter());
        // tintDrawable must not switch on hasTintMode.
        assertFalse(tinta.hasTintMode);
    }
}
