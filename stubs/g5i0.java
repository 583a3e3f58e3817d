/*
 * Stand-in for the target app's Compose Modifier interface (key g5i0). a folds the chain from the
 * outside in, C appends another modifier, of wraps a foreign element; no logic beyond that.
 */
import kotlin.jvm.functions.Function2;

public interface g5i0 {
    default Object a(Object initial, Function2<Object, Object, Object> operation) {
        return operation.invoke(initial, this);
    }

    default g5i0 C(g5i0 other) {
        return new Chain(this, other);
    }

    /** A Modifier of one element from another package, such as the Sentry tag element. */
    static g5i0 of(Object element) {
        return new g5i0() {
            @Override public Object a(Object initial, Function2<Object, Object, Object> operation) {
                return operation.invoke(initial, element);
            }
        };
    }

    /** Two modifiers joined by C. */
    final class Chain implements g5i0 {
        private final g5i0 outer;
        private final g5i0 inner;

        Chain(g5i0 outer, g5i0 inner) {
            this.outer = outer;
            this.inner = inner;
        }

        @Override public Object a(Object initial, Function2<Object, Object, Object> operation) {
            return inner.a(outer.a(initial, operation), operation);
        }
    }
}
