// Stand-in for a suspend function of two arguments (a value and its continuation), as compiled.
package unnamed;

public interface Callable2 {
    Object invoke(Object first, Object second);
}
