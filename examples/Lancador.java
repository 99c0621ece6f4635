// Starts the app under Robolectric and plays the Dart side's part, no more: it reads a file of
// calls, sends each one, and prints each reply, every event of solnovia/player/estado and every
// call that Android makes to Dart. Not a test; the README says how to run it.
//
// File lines:  <channel> <method> <JSON arguments>   a call (arguments optional)
//              intent <uri>                          a new VIEW intent for the activity
//              esperar <ms>                          let time pass
//              # ...                                 a comment

import android.content.Intent;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.Looper;

import com.solnovia.app.MainActivity;
import com.solnovia.app.ShadowSessao;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import unnamed.ChannelEventSink;
import unnamed.ChannelResult;
import unnamed.DartMessenger;
import unnamed.WatchNextProvider;

/**
 * Runs as a JUnit test under Robolectric so that the Android framework and its main looper exist
 * while the file is played; main passes the two paths through system properties, since
 * JUnitCore.runClasses takes only classes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSessao.class)
public class Lancador {

    /**
     * args[0], the calls file, is required: without it this line throws before any test runs. A
     * missing args[1] becomes an empty link, which correr reads as "start as a launcher would".
     */
    public static void main(String[] args) {
        System.setProperty("lancador.chamadas", args[0]);
        System.setProperty("lancador.link", args.length > 1 ? args[1] : "");
        Result resultado = JUnitCore.runClasses(Lancador.class);
        // Each failure is printed with its full trace and turns into exit status 1, so a script
        // can tell whether the whole file ran.
        resultado.getFailures().forEach(f -> System.out.println("falhou: " + f.getTrace()));
        System.exit(resultado.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void correr() throws Exception {
        // The Watch Next provider is registered under the TV contract authority before the
        // activity starts, so the app's TV provider calls have a provider to reach.
        Robolectric.setupContentProvider(WatchNextProvider.class, TvContract.AUTHORITY);
        String link = System.getProperty("lancador.link");
        // An empty link starts the app with a MAIN intent; a non-empty one starts it as a VIEW of
        // that URI.
        Intent arranque = link.isEmpty() ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, arranque).setup();
        // This messenger stands in for the Dart side: calls made here reach the Android handlers,
        // and handlers registered here receive Android's calls.
        DartMessenger dart = app.get().getFlutterEngine().dartExecutor.messenger;
        System.out.println("app iniciada" + (link.isEmpty() ? "" : " com " + link));

        // Subscribing before the first call means no player state event sent while the file runs
        // is missed; errors print their code and message, and end of stream is ignored.
        dart.listen("solnovia/player/estado", null, new ChannelEventSink() {
            @Override public void success(Object event) { System.out.println("  evento " + texto(event)); }
            @Override public void error(String code, String message, Object details) {
                System.out.println("  evento erro " + code + ": " + message);
            }
            @Override public void endOfStream() {}
        });
        for (String canal : new String[]{"solnovia/deeplink", "solnovia/instalador"}) {
            // Every call Android makes on these two channels is printed and answered with a null
            // success, so the Android side never waits for a reply.
            dart.setDartHandler(canal, (call, reply) -> {
                System.out.println("  android -> dart " + canal + " " + call.method + " " + texto(call.arguments));
                reply.success(null);
            });
        }

        for (String linha : Files.readAllLines(Paths.get(System.getProperty("lancador.chamadas")))) {
            linha = linha.strip();
            if (linha.isEmpty() || linha.startsWith("#")) continue;
            System.out.println("> " + linha);
            // A limit of three parts keeps the JSON arguments whole even when they hold spaces;
            // e.g. a line with channel solnovia/player, method abrir and {"a": 1} keeps {"a": 1}
            // as one part.
            String[] partes = linha.split("\\s+", 3);
            if (partes[0].equals("intent")) {
                // Hands the URI to the running activity as a new intent, as when a link arrives
                // while the app is open.
                app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(partes[1])));
            } else if (partes[0].equals("esperar")) {
                // The condition never holds, so the wait always runs the full number of
                // milliseconds.
                correr(Long.parseLong(partes[1]), () -> false);
            } else {
                // JSON arguments become plain maps, lists and values through java, so the channel
                // receives no org.json objects; a line with no third part sends null.
                Object argumentos = partes.length > 2 ? java(new JSONTokener(partes[2]).nextValue()) : null;
                // A one-element array lets the anonymous callback store the reply, since a
                // captured local must be effectively final.
                String[] resposta = new String[1];
                dart.call(partes[0], partes[1], argumentos, new ChannelResult() {
                    @Override public void success(Object result) { resposta[0] = "= " + texto(result); }
                    @Override public void error(String code, String message, Object details) {
                        resposta[0] = "erro " + code + ": " + message;
                    }
                    @Override public void notImplemented() { resposta[0] = "não implementado"; }
                });
                // Waits up to 15 s for any of the three callbacks; a call that never replies
                // prints "sem resposta" and the file goes on.
                correr(15_000, () -> resposta[0] != null);
                System.out.println("  " + (resposta[0] != null ? resposta[0] : "sem resposta"));
            }
        }
        // Takes the activity through pause, stop and destroy so its teardown also runs and prints.
        app.pause().stop().destroy();
    }

    /** Runs the main looper in steps of 10 ms, real and app time, for at most ms or until done. */
    private static void correr(long ms, java.util.function.BooleanSupplier feito) throws InterruptedException {
        // feito is checked before each step, so a reply already present costs no wait; 15000 ms is
        // at most 1500 steps.
        for (long passado = 0; passado < ms && !feito.getAsBoolean(); passado += 10) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // Sleeping in real time too lets work on other threads advance between looper steps.
            Thread.sleep(10);
        }
    }

    /**
     * Converts what JSONTokener read: JSONObject.NULL becomes null, objects become LinkedHashMaps
     * that keep the key order, arrays become ArrayLists, each element converted the same way;
     * numbers, strings and booleans pass through unchanged.
     */
    private static Object java(Object json) throws Exception {
        if (json == JSONObject.NULL) return null;
        if (json instanceof JSONObject objeto) {
            Map<String, Object> mapa = new LinkedHashMap<>();
            for (Iterator<String> chaves = objeto.keys(); chaves.hasNext(); ) {
                String chave = chaves.next();
                mapa.put(chave, java(objeto.get(chave)));
            }
            return mapa;
        }
        if (json instanceof JSONArray lista) {
            List<Object> itens = new ArrayList<>();
            for (int i = 0; i < lista.length(); i++) itens.add(java(lista.get(i)));
            return itens;
        }
        return json;
    }

    /**
     * Renders a value for the printout: byte arrays by length only, strings in quotes, maps and
     * lists recursively, anything else, null included, by String.valueOf; e.g. a map of a to a
     * list of 1 and "x" prints {a: [1, "x"]}.
     */
    private static String texto(Object valor) {
        if (valor instanceof byte[] bytes) return "<" + bytes.length + " bytes>";
        if (valor instanceof String) return "\"" + valor + "\"";
        if (valor instanceof Map<?, ?> mapa) {
            List<String> itens = new ArrayList<>();
            mapa.forEach((k, v) -> itens.add(k + ": " + texto(v)));
            return "{" + String.join(", ", itens) + "}";
        }
        if (valor instanceof List<?> lista) {
            List<String> itens = new ArrayList<>();
            lista.forEach(v -> itens.add(texto(v)));
            return "[" + String.join(", ", itens) + "]";
        }
        return String.valueOf(valor);
    }
}
