/*
 * Plays the Dart end of the engine's messenger for tests. chamar sends a method call and steps the
 * main looper until one of the three reply callbacks has set tipo, then returns the Resposta;
 * ouvir subscribes to an event channel and appends every event, or an error's code, to eventos.
 * Replies and events are read only after ate has stepped the looper, so a caller of ouvir steps it
 * before checking eventos.
 */
package com.solnovia.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import unnamed.ChannelEventSink;
import unnamed.ChannelResult;
import unnamed.DartMessenger;

/** The Dart side of the tests: calls a channel and waits for the reply, collects stream events. */
final class Dart {
    final DartMessenger messenger;
    final List<Object> eventos = new ArrayList<>();

    Dart(MainActivity activity) {
        messenger = activity.getFlutterEngine().dartExecutor.messenger;
    }

    /** One reply: "success", "error" or "notImplemented", with the value or error code. */
    static final class Resposta implements ChannelResult {
        String tipo;
        Object valor;
        String mensagem;

        /**
         * Only one of these is expected per call; tipo doubles as the "replied" flag that chamar
         * waits on.
         */
        @Override public void success(Object result) { tipo = "success"; valor = result; }
        @Override public void error(String code, String message, Object details) {
            tipo = "error"; valor = code; mensagem = message;
        }
        @Override public void notImplemented() { tipo = "notImplemented"; }
    }

    Resposta chamar(String canal, String metodo, Object argumentos) {
        Resposta r = new Resposta();
        messenger.call(canal, metodo, argumentos, r);
        // Gives the reply 5 s of real time; a call that never replies throws AssertionError "timed
        // out" rather than returning an empty Resposta.
        ate(() -> r.tipo != null, 5_000);
        return r;
    }

    void ouvir(String canal) {
        messenger.listen(canal, null, new ChannelEventSink() {
            @Override public void success(Object event) { eventos.add(event); }
            // Errors are recorded by their code only, in the same list as events.
            @Override public void error(String code, String message, Object details) { eventos.add(code); }
            @Override public void endOfStream() {}
        });
    }

    /** Runs the main looper, with its clock, until cond holds. */
    static void ate(BooleanSupplier cond, long limiteMs) {
        // The limit is wall-clock time; each pass advances the looper's clock 10 ms but sleeps
        // only 2 ms, so app time can pass faster than the limit.
        long fim = System.currentTimeMillis() + limiteMs;
        // cond is checked first, so a condition already true returns without stepping the looper.
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > fim) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
