package com.solnovia.app.player;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import androidx.media3.common.C;
import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.TrackGroupArray;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;
import androidx.media3.exoplayer.upstream.Allocator;
import androidx.media3.exoplayer.upstream.DefaultAllocator;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;

/**
 * Buffering adaptativo por tipo de conteúdo e perfil de rede.
 *
 * Cada combinação de perfil e tipo (VOD vs direto) tem o seu [DefaultLoadControl] próprio;
 * todas as chamadas são delegadas ao que corresponde ao estado atual:
 *
 *  - VOD: arranque com buffer curto (~1,5 s), mínimo e teto largos.
 *  - DIRETO: poucos segundos de almofada, para minimizar o atraso.
 *
 * O perfil RÁPIDO encurta TODOS os valores (x0,6); o ESTÁVEL alonga-os (x2).
 */
public final class VibeLoadControl implements LoadControl {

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

    private final DefaultAllocator alocador =
            new DefaultAllocator(true, C.DEFAULT_BUFFER_SEGMENT_SIZE);

    /** Um controlo por par (perfil, ao vivo). */
    private final Map<Pair, DefaultLoadControl> controlos;

    private Perfil perfil = Perfil.AUTOMATICO;
    private boolean aoVivo = false;

    /**
     * Builds six controls once, one per profile for live and one for VOD. The alocador field
     * initializer has already run, so all six share a single allocator. With ESTAVEL (x2), VOD
     * gets min 30000, max 100000 and start 3000, and live gets start 800.
     */
    public VibeLoadControl() {
        Map<Pair, DefaultLoadControl> mapa = new LinkedHashMap<>();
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
                    throw new NoWhenBranchMatchedException();
            }
            // The int cast truncates toward zero after the factor is applied.
            mapa.put(new Pair(p, Boolean.TRUE),
                    construir((int) (MIN_BUFFER_DIRECTO_MS * fator), (int) (MAX_BUFFER_DIRECTO_MS * fator),
                            (int) (ARRANQUE_DIRECTO_MS * fator), (int) (APOS_REBUFFER_DIRECTO_MS * fator), true));
            mapa.put(new Pair(p, Boolean.FALSE),
                    construir((int) (MIN_BUFFER_VOD_MS * fator), (int) (MAX_BUFFER_VOD_MS * fator),
                            (int) (ARRANQUE_VOD_MS * fator), (int) (APOS_REBUFFER_VOD_MS * fator), false));
        }
        // Six entries; the wrapper blocks changes made through this reference.
        controlos = Collections.unmodifiableMap(mapa);
    }

    private DefaultLoadControl construir(int minBufferMs, int maxBufferMs, int arranqueMs, int aposRebufferMs, boolean direto) {
        // The Builder checks that each duration is at least the one it must cover.
        return new DefaultLoadControl.Builder()
                .setAllocator(alocador)
                .setBufferDurationsMs(minBufferMs, maxBufferMs, arranqueMs, aposRebufferMs)
                .setPrioritizeTimeOverSizeThresholds(direto)
                .build();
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
        alocador.trim();
    }

    /**
     * The key is rebuilt from the current fields on every call. A setPerfil or setAoVivo change
     * therefore applies at the next delegated call, even during playback; every control was
     * prepared for the player and saw its track selection, so any of them can answer. A missing
     * combination throws instead of returning null.
     */
    private LoadControl getAlvo() {
        Pair chave = new Pair(perfil, aoVivo);
        DefaultLoadControl alvo = controlos.get(chave);
        if (alvo == null && !controlos.containsKey(chave)) {
            throw new NoSuchElementException("Key " + chave + " is missing in the map.");
        }
        return alvo;
    }

    @Override
    public Allocator getAllocator() {
        // All controls use this one instance, so the player keeps the same allocator whichever
        // control is active.
        return alocador;
    }

    @Override
    public boolean shouldStartPlayback(LoadControl.Parameters loadingInfo) {
        return getAlvo().shouldStartPlayback(loadingInfo);
    }

    @Override
    public boolean shouldContinueLoading(LoadControl.Parameters loadingInfo) {
        return getAlvo().shouldContinueLoading(loadingInfo);
    }

    @Override
    public long getBackBufferDurationUs(PlayerId playerId) {
        return getAlvo().getBackBufferDurationUs(playerId);
    }

    @Override
    public boolean retainBackBufferFromKeyframe(PlayerId playerId) {
        return getAlvo().retainBackBufferFromKeyframe(playerId);
    }

    @Override
    public void onPrepared(PlayerId playerId) {
        for (DefaultLoadControl controlo : controlos.values()) controlo.onPrepared(playerId);
    }

    @Override
    public void onStopped(PlayerId playerId) {
        for (DefaultLoadControl controlo : controlos.values()) controlo.onStopped(playerId);
    }

    @Override
    public void onTracksSelected(PlayerId playerId, Timeline timeline, MediaSource.MediaPeriodId mediaPeriodId,
            Renderer[] renderers, TrackGroupArray trackGroups, ExoTrackSelection[] selecoes) {
        for (DefaultLoadControl controlo : controlos.values()) {
            controlo.onTracksSelected(playerId, timeline, mediaPeriodId, renderers,
                    trackGroups, selecoes);
        }
    }

    // Libertado em todos os controlos, não só no atual.
    @Override
    public void onReleased(PlayerId playerId) {
        for (DefaultLoadControl controlo : controlos.values()) {
            controlo.onReleased(playerId);
        }
    }

}
