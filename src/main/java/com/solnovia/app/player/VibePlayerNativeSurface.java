/*
 * Builds a view tree that stays hidden until shown: a FrameLayout holding an
 * AspectRatioFrameLayout that wraps a SurfaceView, with a SubtitleView laid over it at the bottom.
 * The surface holder callback passes the drawing surface to the host when it is created and null
 * when it is destroyed. mostrar registers three host callbacks (cues, subtitle style and video
 * size) and makes the tree visible; esconder clears the subtitles, hides the tree and unregisters
 * the callbacks by passing null. aspetoAtual, largura and altura are shared by definirAspeto,
 * mostrar and aoTamanhoVideo, and each of them recomputes the frame's resize mode and ratio
 * through aplicarAspeto.
 */
package com.solnovia.app.player;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.CaptioningManager;
import android.widget.FrameLayout;

import java.util.Collections;

import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.SubtitleView;

import kotlin.Unit;

/**
 * Gere a superfície nativa do vídeo e a legenda do renderizador.
 */
public final class VibePlayerNativeSurface {

    private final Context context;
    private final VibePlayerHost host;

    private final SurfaceView surfaceView;
    private final SubtitleView subtitleView;
    private final AspectRatioFrameLayout moldura;
    private final View view;

    /** Proporção atual do vídeo. Reaplicada a cada "mostrar". */
    private String aspetoAtual = "automatico";
    /**
     * Zero means the video size is not known yet, and proporcaoConhecidaOu falls back while either
     * value is zero.
     */
    private int largura = 0;
    private int altura = 0;

    public VibePlayerNativeSurface(Context context, VibePlayerHost host) {
        this.context = context;
        this.host = host;

        surfaceView = new SurfaceView(context);
        tornarInerte(surfaceView);

        // The view starts with the default style, text size 0.0533 and bottom padding 0.08, the
        // same bases that aplicarEstiloLegenda later scales and offsets, drawn on a canvas.
        subtitleView = new SubtitleView(context, null);
        tornarInerte(subtitleView);

        moldura = new AspectRatioFrameLayout(context);
        tornarInerte(moldura);
        moldura.addView(surfaceView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout layout = new FrameLayout(context);
        tornarInerte(layout);
        // The tree starts GONE, so nothing shows until mostrar makes it visible.
        layout.setVisibility(View.GONE);

        layout.addView(moldura, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));

        // Added after the frame, so the FrameLayout draws the subtitles on top of the video.
        layout.addView(subtitleView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.BOTTOM));
        this.view = layout;

        subtitleView.setStyle(
                estiloDaLegenda(new CoresLegenda()));

        // Sizes the text from the system caption font scale until aplicarEstiloLegenda sets an
        // explicit fraction.
        subtitleView.setUserDefaultTextSize();

        // Only creation and destruction matter here; size changes are ignored because the frame
        // handles layout. Passing null on destruction lets the host detach before the surface
        // becomes invalid.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override public void surfaceCreated(SurfaceHolder holder) {
                host.anexarSuperficie(holder.getSurface());
            }
            @Override public void surfaceChanged(
                    SurfaceHolder holder, int format, int w, int h) { }
            @Override public void surfaceDestroyed(SurfaceHolder holder) {
                host.anexarSuperficie(null);
            }
        });
    }

    public View getView() { return view; }

    public void definirAspeto(String aspeto) {
        aspetoAtual = aspeto;
        aplicarAspeto();
    }

    /**
     * Stale cues from a previous session are cleared before the callbacks are registered. The
     * aspect is applied before the view turns visible, so the first frame shows at the right
     * ratio.
     */
    public void mostrar(String aspetoInicial) {
        aspetoAtual = aspetoInicial;
        subtitleView.setCues(Collections.emptyList());
        host.setAoCues(cues -> {
            subtitleView.setCues(cues);
            return Unit.INSTANCE;
        });
        host.setAoEstiloLegenda((tamanho, margem, cores) -> {
            aplicarEstiloLegenda(tamanho, margem, cores);
            return Unit.INSTANCE;
        });
        host.setAoTamanhoVideo((largura, altura) -> {
            aoTamanhoVideo(largura, altura);
            return Unit.INSTANCE;
        });
        aplicarAspeto();
        view.setVisibility(View.VISIBLE);
    }

    /**
     * The size kept in largura and altura is not reset, so a later mostrar reuses the last known
     * ratio until a new size arrives.
     */
    public void esconder() {
        subtitleView.setCues(Collections.emptyList());
        view.setVisibility(View.GONE);
        host.setAoCues(null);
        host.setAoEstiloLegenda(null);
        host.setAoTamanhoVideo(null);
    }

    // ------------------------------------------------------------------
    // Render
    // ------------------------------------------------------------------

    private void aoTamanhoVideo(int largura, int altura) {
        this.largura = largura;
        this.altura = altura;
        // automatico and preencher read the size, so the aspect is applied again at once.
        aplicarAspeto();
    }

    /**
     * For a 1280x720 video, automatico fits a 1.78 ratio and letterboxes it, while preencher zooms
     * to the same ratio and crops to fill. Any unrecognised string is handled like automatico.
     */
    private void aplicarAspeto() {
        switch (aspetoAtual) {
            case "quatroPorTres":
                moldura.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                moldura.setAspectRatio(4f / 3f);
                break;
            case "dezasseisPorNove":
                moldura.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                moldura.setAspectRatio(16f / 9f);
                break;
            case "preencher":
                moldura.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                moldura.setAspectRatio(proporcaoConhecidaOu(16f / 9f));
                break;
            case "automatico":
            default:
                moldura.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                moldura.setAspectRatio(proporcaoConhecidaOu(16f / 9f));
                break;
        }
    }

    /**
     * The float cast avoids integer division: for 720x576 the result is 1.25, not 1.
     */
    private float proporcaoConhecidaOu(float predefinida) {
        return (largura > 0 && altura > 0)
                ? (float) largura / altura
                : predefinida;
    }

    // ------------------------------------------------------------------
    // Estilo da legenda
    // ------------------------------------------------------------------

    private void aplicarEstiloLegenda(float escala, float margem, CoresLegenda cores) {
        // With escala 1.5, the fraction becomes about 0.0533 × 1.5 ≈ 0.08 of the view height.
        subtitleView.setFractionalTextSize(
                SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * escala);
        // With margem 0.05, the padding fraction becomes 0.13.
        subtitleView.setBottomPaddingFraction(
                SubtitleView.DEFAULT_BOTTOM_PADDING_FRACTION + margem);
        subtitleView.setStyle(estiloDaLegenda(cores));
    }

    private CaptionStyleCompat estiloDaLegenda(CoresLegenda cores) {
        // The service may be missing or of another type, and the instanceof check turns either
        // case into null.
        Object gestor = context.getSystemService(Context.CAPTIONING_SERVICE);
        CaptioningManager gestorLegendas = (gestor instanceof CaptioningManager)
                ? (CaptioningManager) gestor : null;

        // Estilo padrão: usa o das definições de legendas do sistema, se ativas.
        if (cores.getPadrao() && gestorLegendas != null && gestorLegendas.isEnabled()) {
            return CaptionStyleCompat.createFromCaptionStyle(gestorLegendas.getUserStyle());
        }
        // Fallback when the default style is not chosen or system captions are off: the chosen
        // text and background colours, no window colour, and an optional black outline.
        return new CaptionStyleCompat(
                cores.getTexto(),
                cores.getFundo(),
                Color.TRANSPARENT,
                cores.getContorno() ? CaptionStyleCompat.EDGE_TYPE_OUTLINE : CaptionStyleCompat.EDGE_TYPE_NONE,
                Color.BLACK,
                null);
    }

    // ------------------------------------------------------------------

    /** Torna a view inerte: sem foco, sem cliques e fora da acessibilidade. */
    private void tornarInerte(View v) {
        v.setFocusable(false);
        v.setFocusableInTouchMode(false);
        v.setClickable(false);
        v.setLongClickable(false);
        v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // For groups, child views are also kept from taking focus.
        if (v instanceof ViewGroup) {
            ((ViewGroup) v).setDescendantFocusability(
                    ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
    }
}
