/*
 * Draws a glass panel by clipping the canvas to a rectangle, rounded rectangle or caller path,
 * letting a FlowRenderer paint the animated backdrop inside it, and laying a translucent tint
 * chosen from the fill color over it. drawFaded runs the same drawing inside a RenderNode
 * recording with an offscreen layer, paints the composite paint over that layer, then plays the
 * node back. RenderNode is reached by reflection, with method handles cached statically on first
 * use. Each instance reuses one node, one path and one rectangle across calls.
 */
package app.chatgpt.flow;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

final class GlassRenderer {
    /**
     * Reused for every tint; its color is set anew on each draw.
     */
    private final Paint tint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Scratch clip path, rewritten on each draw call.
     */
    private final Path path = new Path();
    private final RectF shape = new RectF();

    // android.graphics.RenderNode is reached through reflection; the lookups are cached once.
    private static Constructor<?> edgeConstructor;
    /**
     * edgeConstructor is assigned last, so if any earlier lookup throws it stays null and the
     * whole lookup is retried on the next call.
     */
    private static Method position, begin, end, clipBounds, drawNode;
    /**
     * Created lazily once per instance; it is repositioned and re-recorded on every drawFaded.
     */
    private Object fadeNode;

    /**
     * Clipping to bounds cuts anything recorded outside the node's rectangle.
     */
    private Object createFadeNode() throws Exception {
        if (edgeConstructor == null) {
            final Class<?> renderNode = Class.forName("android.graphics.RenderNode");
            position = renderNode.getMethod("setPosition", int.class, int.class,
                    int.class, int.class);
            begin = renderNode.getMethod("beginRecording", int.class, int.class);
            end = renderNode.getMethod("endRecording");
            clipBounds = renderNode.getMethod("setClipToBounds", boolean.class);
            drawNode = Canvas.class.getMethod("drawRenderNode", renderNode);
            edgeConstructor = renderNode.getConstructor(String.class);
        }
        final Object node = edgeConstructor.newInstance("ChatGPTFlowEdgeFade");
        clipBounds.invoke(node, true);
        return node;
    }

    /**
     * Returns false without hardware acceleration or when draw declines; reflection failures
     * propagate to the caller as exceptions.
     */
    boolean drawFaded(Canvas target, RectF raw, Paint composite, float offsetX, float offsetY,
                      FlowRenderer renderer, float owningWidth, float owningHeight,
                      int base, int speed, int strength, long timeMillis, float density,
                      int glassBlur, int glassTint) throws Exception {
        if (!target.isHardwareAccelerated() || raw.isEmpty() || renderer == null) return false;
        final Object node = fadeNode == null ? fadeNode = createFadeNode() : fadeNode;

        // Rounding outward makes the node cover every partly covered pixel: a raw span of 10.4 to
        // 50.6 becomes 10 to 51, 41 px wide.
        final int left = (int) Math.floor(raw.left);
        final int top = (int) Math.floor(raw.top);
        final int right = (int) Math.ceil(raw.right);
        final int bottom = (int) Math.ceil(raw.bottom);
        position.invoke(node, left, top, right, bottom);
        final Canvas recorded =
                (Canvas) begin.invoke(node, right - left, bottom - top);
        final int save;
        try {
            // The recording canvas starts at the node's top-left, so translating by -left and -top
            // keeps raw's coordinates valid. If this fails, endRecording still runs so the node is
            // not left mid-recording.
            recorded.translate(-left, -top);
            save = recorded.saveLayer(raw, null, Canvas.ALL_SAVE_FLAG);
        } catch (Throwable t) {
            end.invoke(node);
            throw t;
        }
        try {
            // An achromatic fill sends draw into its neutral tint branch; with selected false, the
            // fallback tint and the glassTint-based alpha are used.
            final int stableTint = Palette.isDark(base)
                    ? 0xFF212121 : 0xFFFFFFFF;
            if (!draw(recorded, raw, 0, 0, offsetX, offsetY,
                    renderer, owningWidth, owningHeight, base,
                    stableTint, speed, strength, timeMillis, density,
                    glassBlur, glassTint, false)) return false;
            // Drawn over the layer, so the composite paint's settings decide how the glass beneath
            // is altered before playback.
            recorded.drawRect(raw, composite);
        } finally {
            try {
                // The nested finally ensures endRecording runs even if the restore throws.
                recorded.restoreToCount(save);
            } finally {
                end.invoke(node);
            }
        }
        // Playback happens only after the recording has been closed.
        drawNode.invoke(target, node);
        return true;
    }

    boolean draw(Canvas target, RectF raw, float radiusX, float radiusY,
                 float offsetX, float offsetY,
                 FlowRenderer renderer, float owningWidth, float owningHeight,
                 int base, int fill, int speed, int strength,
                 long timeMillis, float density, int glassBlur, int glassTint,
                 boolean selected) {
        return draw(target, raw, radiusX, radiusY, offsetX, offsetY, renderer,
                owningWidth, owningHeight, base, fill, speed, strength, timeMillis,
                density, glassBlur, glassTint, selected, null);
    }

    /**
     * @param raw surface rectangle in the caller's translated coordinate space.
     * @param radiusX horizontal corner radius.
     * @param radiusY vertical corner radius.
     * @param clip optional custom clip in caller coordinates.
     * @return false when the canvas is not hardware accelerated or there is nothing to draw.
     */
    boolean draw(Canvas target, RectF raw, float radiusX, float radiusY,
                 float offsetX, float offsetY,
                 FlowRenderer renderer, float owningWidth, float owningHeight,
                 int base, int fill, int speed, int strength,
                 long timeMillis, float density, int glassBlur, int glassTint,
                 boolean selected, Path clip) {
        if (!target.isHardwareAccelerated() || raw.isEmpty() || renderer == null
                || owningWidth <= 0 || owningHeight <= 0) return false;
        // glassBlur scaled by density and floored at zero; for example 4 × 2.5 gives 10, and a
        // negative glassBlur gives 0.
        final float blurRadius = Math.max(0f, glassBlur * density);
        final boolean dark = Palette.isDark(base);

        final int red = (fill >>> 16) & 255, green = (fill >>> 8) & 255, blue = fill & 255;
        // The spread between the strongest and weakest channel; above 65 the fill counts as
        // colored, and its RGB becomes the tint.
        final int chroma = Math.max(red, Math.max(green, blue))
                - Math.min(red, Math.min(green, blue));
        final int userTint, userAlpha;
        if (chroma > 65) {
            userTint = fill & 0x00FFFFFF;
            userAlpha = dark ? 205 : 220;
        } else {
            // Neutral fills use fixed tints: selected draws get alpha 240 or 248, and otherwise
            // alpha comes from glassTint clamped to 0 to 100. Light mode with tint 50 gives
            // round(.62 × .5 × 255) = 79, and tint 0 gives 0, which skips the tint.
            final int fallback = dark ? 0x001C2030 : 0x00FFFFFF;
            final int computed = Math.round((dark ? .32f : .62f)
                    * (Palette.clamp(glassTint, 0, 100) / 100f) * 255f);
            userTint = selected ? (dark ? 0x004B3A70 : 0x00DCCAFF)
                    : fallback;
            userAlpha = selected ? (dark ? 240 : 248) : computed;
        }

        shape.set(raw);
        // The shape is shifted by the offsets and the canvas shifted back at the translate below, so
        // the result lands at raw's position while the renderer sees offset coordinates. For
        // example, raw.left 100 with offsetX 20 gives shape.left 120, drawn at 100.
        shape.offset(offsetX, offsetY);
        final boolean hasPath = clip != null || radiusX > 0f || radiusY > 0f;
        // The offset writes into path, leaving the caller's clip untouched.
        if (clip != null) clip.offset(offsetX, offsetY, path);
        else if (hasPath) {
            path.rewind();
            path.addRoundRect(shape, radiusX, radiusY, Path.Direction.CW);
        }

        // Restoring in finally keeps the clip and translation from leaking even if drawGlass
        // throws.
        int save = target.save();
        target.translate(-offsetX, -offsetY);
        try {
            if (hasPath) target.clipPath(path);
            else target.clipRect(shape);
            renderer.drawGlass(target, shape, owningWidth, owningHeight, base,
                    strength, timeMillis, speed, blurRadius);
            // A fully transparent tint paints nothing over the backdrop.
            if (userAlpha > 0) {
                tint.setColor((userAlpha << 24) | (userTint & 0x00FFFFFF));
                target.drawRect(shape, tint);
            }
            return true;
        } finally {
            target.restoreToCount(save);
        }
    }
}
