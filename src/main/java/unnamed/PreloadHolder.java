/*
 * Creates one PreloadedService when this class is first initialized, kept in a static final field.
 */
package unnamed;

/** Guarda a instância pré-carregada; ler o campo inicializa a classe. */
public final class PreloadHolder {
    public static final PreloadedService instance = new PreloadedService();

    private PreloadHolder() {}
}
