/*
 * Uses reflection through ComposeSymbols to find a way to append a draw element to a modifier, and
 * returns it as a lambda. It first tries the static factory cja0.x. If that class or method is
 * missing or has the wrong shape, it tries building an o500 element and chaining it with g5i0.C.
 * If both attempts fail, one NoSuchMethodException carries the first failure as its cause and the
 * second as suppressed.
 */
package app.chatgpt.flow;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

interface DrawBehindAdapter {
    Object append(Object modifier, Object drawElement) throws ReflectiveOperationException;

    static DrawBehindAdapter resolve(ComposeSymbols symbols, Class<?> modifierType,
            Class<?> elementType)
            throws ReflectiveOperationException {
        try {
            Method factory = symbols.method("cja0", "x", modifierType, elementType);
            // A member found under the name but with the wrong signature is rejected and follows
            // the same path as a missing one.
            if (!Modifier.isStatic(factory.getModifiers())
                    || factory.getReturnType() != modifierType) {
                throw new NoSuchMethodException("cja0.x must be a static Modifier factory");
            }
            factory.setAccessible(true);
            return (modifier, element) -> factory.invoke(null, modifier, element);
        } catch (ClassNotFoundException | NoSuchMethodException preferred) {
            try {
                Class<?> elementClass = symbols.type("o500");
                if (!modifierType.isAssignableFrom(elementClass)) {
                    throw new NoSuchMethodException("o500 is not a Modifier element");
                }
                Constructor<?> constructor = elementClass.getDeclaredConstructor(elementType);
                Method append = modifierType.getMethod(symbols.methodName("g5i0", "C"),
                        modifierType);
                if (Modifier.isStatic(append.getModifiers())
                        || append.getReturnType() != modifierType) {
                    throw new NoSuchMethodException("g5i0.C must append a Modifier");
                }
                constructor.setAccessible(true);
                append.setAccessible(true);
                // Each call constructs a fresh o500 around the element and appends it to the given
                // modifier.
                return (modifier, element) -> append.invoke(modifier,
                        constructor.newInstance(element));
            } catch (ReflectiveOperationException compatible) {
                NoSuchMethodException error = new NoSuchMethodException(
                        "DrawBehind unavailable: cja0.x and the verified o500/g5i0.C fallback are incompatible");
                error.initCause(preferred);
                error.addSuppressed(compatible);
                throw error;
            }
        }
    }
}
