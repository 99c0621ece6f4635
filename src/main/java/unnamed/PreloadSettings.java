/*
 * Holds one static int that any code may read or write.
 */
package unnamed;

/** Definição lida em segundo plano; não é constante, para que ler o campo inicialize a classe. */
public final class PreloadSettings {
    public static int value;

    private PreloadSettings() {}
}
