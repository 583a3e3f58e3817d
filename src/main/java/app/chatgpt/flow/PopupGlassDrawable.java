/*
 * Wraps a popup's background. Each draw tries the hooks' glass path on a lazily created renderer.
 * If that is skipped, returns false or throws, draw paints the original drawable and then any root
 * fallback over the same bounds. The content view is held weakly, so this drawable does not keep
 * the popup view alive.
 */
package app.chatgpt.flow;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.ref.WeakReference;

// Popup background that draws glass through the hooks and falls back to the original drawable.
final class PopupGlassDrawable extends Drawable {
  private final WeakReference<View> content;
  private final Drawable original;
  private final GlassHooks hooks;
  private GlassRenderer renderer;
  private Drawable rootFallback;

  PopupGlassDrawable(GlassHooks hooks, View content, Drawable original) {
    this.hooks = hooks;
    this.content = new WeakReference<View>(content);
    this.original = original;
  }

  @Override
  public void draw(Canvas canvas) {
    View fixedContent = content.get();
    boolean glassDrawn = false;
    try {
      Rect bounds = getBounds();
      float density = hooks.density();
      // Very short or narrow popups keep the platform drawable.
      if (fixedContent != null
          && bounds.width() >= 80f * density
          && bounds.height() >= 28f * density
          && hooks.menuReady()) {
        if (renderer == null) renderer = new GlassRenderer();
        glassDrawn = hooks.drawPopup(renderer, fixedContent, canvas,
            new RectF(bounds.left, bounds.top, bounds.right, bounds.bottom));
      }
    } catch (Throwable t) {
      // The error is reported, and drawing falls through to the fallback below, so the popup still
      // gets its fallback drawing.
      hooks.popupError(t);
    }
    if (!glassDrawn) {
      if (original != null) {
        original.setBounds(getBounds());
        original.draw(canvas);
      }
      // The root fallback is drawn after the original, and so over it.
      if (rootFallback != null) {
        rootFallback.setBounds(getBounds());
        rootFallback.draw(canvas);
      }
    }
  }

  void rootFallback(Drawable fallback) {
    rootFallback = fallback;
  }

  /**
   * Dropping the renderer makes the next qualifying draw build a fresh one.
   */
  void reset() {
    renderer = null;
    invalidateSelf();
  }

  // Padding and intrinsic size come from the original drawable.
  @Override public boolean getPadding(Rect padding) {
    // With no original drawable there is no padding, and the intrinsic sizes are -1, the Drawable
    // convention for none.
    return original != null && original.getPadding(padding);
  }
  @Override public int getIntrinsicWidth() {
    return original == null ? -1 : original.getIntrinsicWidth();
  }
  @Override public int getIntrinsicHeight() {
    return original == null ? -1 : original.getIntrinsicHeight();
  }
  @Override public void setAlpha(int alpha) {}
  @Override public void setColorFilter(ColorFilter filter) {}
  @Override public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }
}
