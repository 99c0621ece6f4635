/*
 * Serves method-channel calls for the watch next feature by running each call on one background
 * thread and replying on the main thread. onMethodCall wraps the call, this plugin and the result
 * in a DispatchTask for the single-thread executor. runCall picks a WatchNextStore operation by
 * method name and posts the answer through the main-looper handler as a ReplyTask. sendResult
 * turns the NAO_IMPLEMENTADO marker into notImplemented and sends any other value as success. The
 * executor has one thread, so store operations never overlap and run in the order they arrive.
 */
package com.solnovia.app.watchnext;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.ChannelResult;
import unnamed.DispatchTask;
import unnamed.MethodCall;
import unnamed.MethodCallHandler;
import unnamed.ReplyTask;

public final class WatchNextPlugin implements MethodCallHandler {
    private static final Companion Companion = new Companion(null);

    // Marker result for methods this plugin does not handle.
    private static final Object NAO_IMPLEMENTADO = new Object();

    private final Handler ui = new Handler(Looper.getMainLooper());

    private final ExecutorService fundo = Executors.newSingleThreadExecutor();

    private final WatchNextStore store;

    public WatchNextPlugin(Context context) {
        store = new WatchNextStore(context);
    }

    @Override // unnamed.MethodCallHandler
    public void onMethodCall(final MethodCall call, final ChannelResult result) {
        fundo.execute(new DispatchTask(call, this, result));
    }

    public static void runCall(MethodCall call, WatchNextPlugin plugin, ChannelResult result) {
        Object resposta;
        try {
            String str = call.method;
            if (str.equals("disponivel")) {
                resposta = plugin.store.disponivel();
            } else if (str.equals("publicar")) {
                WatchNextStore watchNextStore = plugin.store;
                Object object = call.arguments;
                // Arguments that are not a Map, including null, become an empty map, so publicar
                // always receives a non-null map.
                Map map = object instanceof Map ? (Map) object : null;
                if (map == null) {
                    map = Collections.emptyMap();
                }
                resposta = watchNextStore.publicar(map);
            } else if (str.equals("remover")) {
                WatchNextStore watchNextStore2 = plugin.store;
                String str2 = (String) call.argument("id");
                // A missing id is passed on as an empty string instead of null.
                resposta = watchNextStore2.remover(str2 == null ? "" : str2);
            } else if (str.equals("limpar")) {
                resposta = plugin.store.limpar();
            } else if (str.equals("listarRemovidosPeloUtilizador")) {
                resposta = plugin.store.removidosPeloUtilizador();
            } else if (str.equals("esquecerRemovido")) {
                WatchNextStore watchNextStore3 = plugin.store;
                String str3 = (String) call.argument("id");
                watchNextStore3.esquecerRemovido(str3 == null ? "" : str3);
                // esquecerRemovido returns nothing, so the caller is answered with null.
                resposta = null;
            } else {
                resposta = NAO_IMPLEMENTADO;
            }
        } catch (Throwable th) {
            Log.w("VibeWatchNext", call.method + " falhou", th);
            // Fall back to a neutral value for the failed method.
            String str4 = call.method;
            if (str4.equals("listarRemovidosPeloUtilizador")) {
                resposta = Collections.emptyList();
            } else if (str4.equals("disponivel")) {
                resposta = Boolean.FALSE;
            } else {
                // For example, a failed limpar answers 0, a failed esquecerRemovido answers null,
                // and publicar or any other method answers false.
                resposta = str4.equals("remover") ? Boolean.FALSE : str4.equals("esquecerRemovido") ? null : str4.equals("limpar") ? Integer.valueOf(0) : Boolean.FALSE;
            }
        }
        plugin.ui.post(new ReplyTask(resposta, result));
    }

    public static void sendResult(Object obj, ChannelResult result) {
        // The check is by identity, so only the marker object itself triggers notImplemented; null
        // and every other value go to success.
        if (obj == NAO_IMPLEMENTADO) {
            result.notImplemented();
        } else {
            result.success(obj);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final Object getNAO_IMPLEMENTADO() {
            return WatchNextPlugin.NAO_IMPLEMENTADO;
        }
    }
}
