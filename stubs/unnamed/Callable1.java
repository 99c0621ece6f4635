// Stand-in for a suspend function of one argument (its continuation), as compiled.
package unnamed;

public interface Callable1 {
    Object invoke(Object value);
}
