// Stand-in for the library's atomic counter holder: value is an AtomicInteger that starts at the
// given number.
package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

public final class ValueHolder {
    public final Object value;

    public ValueHolder(int initial) {
        value = new AtomicInteger(initial);
    }
}
