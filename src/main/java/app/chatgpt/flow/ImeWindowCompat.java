/*
 * Installs a Backdrop drawable as an editor window's background and forces adjust-nothing
 * soft-input mode while enabled. It remembers the earlier background and adjust bits so that
 * restore can put them back. update attaches, or re-attaches when the window changes, redraw only
 * refreshes the parameters of an attached backdrop, and restore detaches. The window is held
 * weakly. isImeVisible reads the IME visibility from the root insets via reflection.
 */
package app.chatgpt.flow;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

/**
 * Installs the animated Flow backdrop as the background of an input method window
 * while active, and restores the original background and adjust mode afterwards.
 */
final class ImeWindowCompat {
    /**
     * Cached reflective handles; imeVisible is looked up on the runtime class of the first insets
     * object seen.
     */
    private static Method rootInsets;
    private static Method imeVisible;

    /**
     * The background captured at attach time, meaningful only while active.
     */
    private Drawable original;
    private int originalAdjust;
    private boolean active;
    /**
     * Held weakly so this object does not keep a discarded window alive; cleared by restore.
     */
    private WeakReference<Window> window = new WeakReference<>(null);
    private final Backdrop backdrop = new Backdrop();

    /**
     * Returns false when the view has no root insets or a lookup fails.
     */
    static boolean isImeVisible(View view) {
        try {
            if (rootInsets == null)
                rootInsets = View.class.getMethod("getRootWindowInsets");
            Object insets = rootInsets.invoke(view);
            if (insets == null) return false;
            if (imeVisible == null)
                imeVisible = insets.getClass().getMethod("isVisible", int.class);
            // 8 is WindowInsets.Type.ime()
            return Boolean.TRUE.equals(imeVisible.invoke(insets, 8));
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    boolean isActive() {
        return active;
    }

    void update(Window editorWindow, boolean enabled, int base, int speed,
                int strength, BackgroundTheme theme) {
        // Moving to another window first returns the previous one to its saved state.
        if (window.get() != editorWindow) restore();
        if (!enabled || editorWindow == null) {
            restore();
            return;
        }
        // The parameters are copied on every call, so an already attached backdrop picks up new
        // settings.
        backdrop.renderer.setTheme(theme);
        backdrop.base = base;
        backdrop.speed = speed;
        backdrop.strength = strength;

        // The original background and adjust bits are captured only on first attach, so later
        // updates never record the backdrop itself as the original.
        if (!active) {
            window = new WeakReference<>(editorWindow);
            original = editorWindow.getDecorView().getBackground();
            originalAdjust = editorWindow.getAttributes().softInputMode
                    & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST;
            active = true;
            editorWindow.setBackgroundDrawable(backdrop);
        }
        final int mode = editorWindow.getAttributes().softInputMode;
        // Keeps the non-adjust bits and replaces only the adjust bits, calling setSoftInputMode
        // only when the value actually changes.
        final int wanted = (mode & ~WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST)
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
        if (wanted != mode) editorWindow.setSoftInputMode(wanted);
        backdrop.invalidateSelf();
    }

    void redraw(int base, int speed, int strength, BackgroundTheme theme) {
        if (!active) return;
        backdrop.renderer.setTheme(theme);
        backdrop.base = base;
        backdrop.speed = speed;
        backdrop.strength = strength;
        backdrop.invalidateSelf();
    }

    void restore() {
        final Window editorWindow = window.get();
        if (active && editorWindow != null) {
            // The original is put back only if the backdrop is still installed, so a background
            // set by other code in the meantime stays.
            if (editorWindow.getDecorView().getBackground() == backdrop)
                editorWindow.setBackgroundDrawable(original);
            final int mode = editorWindow.getAttributes().softInputMode;
            // The saved adjust bits are restored only while the mode still shows ADJUST_NOTHING.
            if ((mode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST)
                    == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING) {
                editorWindow.setSoftInputMode(
                        (mode & ~WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST)
                                | originalAdjust);
            }
        }
        // State is reset even when the window has already been collected.
        active = false;
        original = null;
        window.clear();
    }

    private static final class Backdrop extends Drawable {
        final FlowRenderer renderer = new FlowRenderer();
        /**
         * Defaults used until the first update supplies real values.
         */
        int base = 0xFF212121, speed = BackgroundTheme.DEFAULT_SPEED,
                strength = BackgroundTheme.CLASSIC.defaultStrength;

        @Override
        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            final int save = canvas.save();
            // Moving the origin to the bounds lets the renderer draw from 0,0 at the bounds' size.
            canvas.translate(bounds.left, bounds.top);
            renderer.draw(canvas, bounds.width(), bounds.height(),
                    base, true, speed, strength);
            canvas.restoreToCount(save);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
        }

        /**
         * Reported as opaque; alpha and color filter requests above are ignored.
         */
        @Override
        public int getOpacity() {
            return PixelFormat.OPAQUE;
        }
    }
}
