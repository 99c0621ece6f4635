package com.solnovia.app.player;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import unnamed.a20;
import unnamed.ac;
import unnamed.c60;
import unnamed.eh;
import unnamed.m90;
import unnamed.mo;
import unnamed.mq0;
import unnamed.ob0;
import unnamed.oj;
import unnamed.te0;
import unnamed.up0;
import unnamed.v1;
import unnamed.z10;

/**
 * Buffering adaptativo por tipo de conteúdo e perfil de rede.
 *
 * Cada combinação de perfil e tipo (VOD vs direto) tem o seu [oj] próprio;
 * todas as chamadas são delegadas ao que corresponde ao estado atual:
 *
 *  - VOD: arranque com buffer curto (~1,5 s), mínimo e teto largos.
 *  - DIRETO: poucos segundos de almofada, para minimizar o atraso.
 *
 * O perfil RÁPIDO encurta TODOS os valores (x0,6); o ESTÁVEL alonga-os (x2).
 */
public final class VibeLoadControl implements a20 {

    public enum Perfil { AUTOMATICO, RAPIDO, ESTAVEL }

    // Parâmetros base, em milissegundos. Multiplicados pelo perfil.
    private static final int MIN_BUFFER_VOD_MS = 15_000;       // mínimo de buffer para VOD
    private static final int MAX_BUFFER_VOD_MS = 50_000;       // teto de RAM para VOD
    private static final int ARRANQUE_VOD_MS = 1_500;          // "play assim que houver ~1,5 s"
    private static final int APOS_REBUFFER_VOD_MS = 3_000;

    private static final int MIN_BUFFER_DIRECTO_MS = 2_000;    // direto: mínimo baixíssimo
    private static final int MAX_BUFFER_DIRECTO_MS = 8_000;    // direto: teto curto (atraso)
    private static final int ARRANQUE_DIRECTO_MS = 400;        // direto: arrancar quase já
    private static final int APOS_REBUFFER_DIRECTO_MS = 1_500;

    private static final int C_DEFAULT_BUFFER_SEGMENT_SIZE = 64 * 1024;

    private final eh alocador = new eh();

    /** Um controlo por par (perfil, ao vivo). */
    private final Map<m90, oj> controlos;

    private Perfil perfil = Perfil.AUTOMATICO;
    private boolean aoVivo = false;

    /**
     * Builds six controls once, one per profile for live and one for VOD. The alocador field
     * initializer has already run, so all six share a single allocator. With ESTAVEL (x2), VOD
     * gets min 30000, max 100000 and start 3000, and live gets start 800.
     */
    public VibeLoadControl() {
        Map<m90, oj> mapa = new LinkedHashMap<>();
        for (Perfil p : Perfil.values()) {
            double fator;
            switch (p) {
                case AUTOMATICO:
                    fator = 1.0;
                    break;
                case RAPIDO:
                    fator = 0.6;
                    break;
                case ESTAVEL:
                    fator = 2.0;
                    break;
                default:
                    // Reached only by a Perfil constant that has no case above.
                    throw new ac();
            }
            // The int cast truncates toward zero after the factor is applied.
            mapa.put(new m90(p, Boolean.TRUE),
                    construir((int) (MIN_BUFFER_DIRECTO_MS * fator), (int) (MAX_BUFFER_DIRECTO_MS * fator),
                            (int) (ARRANQUE_DIRECTO_MS * fator), (int) (APOS_REBUFFER_DIRECTO_MS * fator), true));
            mapa.put(new m90(p, Boolean.FALSE),
                    construir((int) (MIN_BUFFER_VOD_MS * fator), (int) (MAX_BUFFER_VOD_MS * fator),
                            (int) (ARRANQUE_VOD_MS * fator), (int) (APOS_REBUFFER_VOD_MS * fator), false));
        }
        // Six entries; the wrapper blocks changes made through this reference.
        controlos = Collections.unmodifiableMap(mapa);
    }

    private oj construir(int minBufferMs, int maxBufferMs, int arranqueMs, int aposRebufferMs, boolean direto) {
        eh alocador = this.alocador;
        oj.a(arranqueMs, 0, "bufferForPlaybackMs", "0");
        oj.a(aposRebufferMs, 0, "bufferForPlaybackAfterRebufferMs", "0");
        oj.a(minBufferMs, arranqueMs, "minBufferMs", "bufferForPlaybackMs");
        oj.a(minBufferMs, aposRebufferMs, "minBufferMs", "bufferForPlaybackAfterRebufferMs");
        oj.a(maxBufferMs, minBufferMs, "maxBufferMs", "minBufferMs");
        eh alocadorFinal = alocador == null ? new eh() : alocador;
        return new oj(alocadorFinal, minBufferMs, maxBufferMs, arranqueMs, aposRebufferMs, direto);
    }

    /** Indica o tipo de conteúdo a seguir. */
    public void setAoVivo(boolean aoVivo) {
        this.aoVivo = aoVivo;
    }

    public void setPerfil(Perfil perfil) {
        this.perfil = perfil;
    }

    public Perfil getPerfil() {
        return perfil;
    }

    public boolean getAoVivo() {
        return aoVivo;
    }

    /** Liberta blocos livres do alocador. */
    public void libertarBlocosOciosos() {
        // The allocator is shared, so this affects the blocks of every control, not just the
        // active one.
        alocador.b();
    }

    /**
     * The key is rebuilt from the current fields on every call. A setPerfil or setAoVivo change
     * therefore applies at the next delegated call, even during playback. The control that
     * received onPrepared may then not be the one that answers later. A missing combination throws
     * instead of returning null.
     */
    private a20 getAlvo() {
        m90 chave = new m90(perfil, aoVivo);
        oj alvo = controlos.get(chave);
        if (alvo == null && !controlos.containsKey(chave)) {
            throw new NoSuchElementException("Key " + chave + " is missing in the map.");
        }
        return alvo;
    }

    @Override
    public v1 getAllocator() {
        // All controls use this one instance, so the player keeps the same allocator whichever
        // control is active.
        return alocador;
    }

    @Override
    public boolean shouldStartPlayback(z10 loadingInfo) {
        return getAlvo().shouldStartPlayback(loadingInfo);
    }

    @Override
    public boolean shouldContinueLoading(z10 loadingInfo) {
        return getAlvo().shouldContinueLoading(loadingInfo);
    }

    @Override
    public long getBackBufferDurationUs(ob0 parameters) {
        return getAlvo().getBackBufferDurationUs(parameters);
    }

    @Override
    public boolean retainBackBufferFromKeyframe(ob0 parameters) {
        return getAlvo().retainBackBufferFromKeyframe(parameters);
    }

    @Override
    public void onPrepared(ob0 parameters) {
        getAlvo().onPrepared(parameters);
    }

    @Override
    public void onStopped(ob0 parameters) {
        getAlvo().onStopped(parameters);
    }

    @Override
    public void onTracksSelected(ob0 parameters, up0 trackGroups, c60 trackSelectionParameters,
            te0[] trackSelections, mq0 trackSelectionArray, mo[] selecoes) {
        getAlvo().onTracksSelected(parameters, trackGroups, trackSelectionParameters, trackSelections,
                trackSelectionArray, selecoes);
    }

    // Libertado em todos os controlos, não só no atual.
    @Override
    public void onReleased(ob0 parameters) {
        for (oj controlo : controlos.values()) {
            controlo.onReleased(parameters);
        }
    }

}
