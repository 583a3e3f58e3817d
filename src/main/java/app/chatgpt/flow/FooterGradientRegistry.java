/*
 * Tracks, with weak keys, which elements were registered and which modifiers were bound to one, so
 * entries disappear once those objects are collected.
 */
package app.chatgpt.flow;

import java.util.WeakHashMap;

public final class FooterGradientRegistry {
    private final WeakHashMap<Object, Boolean> elements =
            new WeakHashMap<Object, Boolean>();
    private final WeakHashMap<Object, Boolean> nodes =
            new WeakHashMap<Object, Boolean>();

    public void rememberElement(Object element) {
        if (element != null) elements.put(element, Boolean.TRUE);
    }

    public void bind(Object element, Object modifier) {
        if (modifier == null) return;
        // Binding an unregistered element removes the modifier, so rebinding it clears ownership.
        if (elements.containsKey(element)) nodes.put(modifier, Boolean.TRUE);
        else nodes.remove(modifier);
    }

    public boolean owns(Object modifier) {
        return modifier != null && nodes.containsKey(modifier);
    }

    public void clear() {
        elements.clear();
        nodes.clear();
    }
}
