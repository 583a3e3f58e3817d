/*
 * Draws the frosted footer band. A vertical gradient mask is rebuilt whenever the geometry's mask
 * range or direction changes, and then the band, mask and background parameters go to
 * GlassRenderer.drawFaded. The method returns false without drawing when the geometry is missing
 * or invisible, the width is not positive, the canvas is not hardware accelerated, or there is no
 * background renderer.
 */
package app.chatgpt.flow;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;

final class FooterFrostedRenderer {
    private final GlassRenderer glass = new GlassRenderer();
    private final Paint mask = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF bounds = new RectF();
    /**
     * NaN equals nothing, so the first draw always builds the gradient.
     */
    private float lastStart = Float.NaN;
    private float lastEnd = Float.NaN;
    private boolean lastFadesIn;

    FooterFrostedRenderer() throws Exception {
        mask.setColor(Color.WHITE);
        // With DST_IN, drawing through this paint keeps existing pixels in proportion to the
        // mask's alpha.
        mask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    boolean draw(Canvas canvas, FooterFrostedGeometry geometry, float width, float offsetX,
            float offsetY, FlowRenderer background, float flowWidth, float flowHeight,
            int base, int speed, int strength, long time, float density, int glassBlur,
            int glassTint) throws Exception {
        if (geometry == null || geometry.alpha <= 0f || width <= 0f
                || !canvas.isHardwareAccelerated() || background == null) {
            return false;
        }
        bounds.set(0f, geometry.top, width, geometry.bottom);
        if (lastStart != geometry.maskStart || lastEnd != geometry.maskEnd
                || geometry.fadesIn != lastFadesIn) {
            // fadesIn puts transparency at maskStart and white at maskEnd; otherwise the order is
            // reversed.
            int opaque = geometry.fadesIn ? 0x00ffffff : Color.WHITE;
            int transparent = geometry.fadesIn ? Color.WHITE : 0x00ffffff;
            mask.setShader(new LinearGradient(0f, geometry.maskStart, 0f,
                    geometry.maskEnd, new int[] {opaque, transparent},
                    null, Shader.TileMode.CLAMP));
            lastStart = geometry.maskStart;
            lastEnd = geometry.maskEnd;
            lastFadesIn = geometry.fadesIn;
        }
        // Alpha is applied on each call on top of the cached shader; an alpha of 0.5 gives 128.
        mask.setAlpha(Math.round(geometry.alpha * 255f));
        return glass.drawFaded(canvas, bounds, mask, offsetX, offsetY, background,
                flowWidth, flowHeight, base, speed, strength, time, density,
                glassBlur, glassTint);
    }
}
