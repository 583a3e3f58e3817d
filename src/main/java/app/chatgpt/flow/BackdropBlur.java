/*
 * Draws a blurred copy of the FlowRenderer scene through RenderNode and RenderEffect, which are
 * reached by reflection. The scene is recorded into a node at a quarter of its size, a blur effect
 * is attached to the node, and the node is drawn back scaled up by four. The recording is reused
 * until invalidate() is called or the radius changes.
 */
package app.chatgpt.flow;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.Shader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

final class BackdropBlur {
    private static final int DOWNSAMPLE = 4;
    /**
     * Creating the node runs Api's static initializer, and any failed lookup there surfaces as an
     * ExceptionInInitializerError during construction.
     */
    private final Object node = Api.CONSTRUCTOR.newInstance("ChatGPTFlowBackdropBlur");
    private boolean dirty = true;
    /**
     * -1 cannot match a non-negative radius, so the first draw always creates and sets an effect.
     */
    private float appliedRadius = -1f;

    BackdropBlur() throws ReflectiveOperationException {}

    void invalidate() {
        dirty = true;
    }

    void draw(Canvas canvas, FlowRenderer flow, float width, float height, float radius,
            RectF destination) throws ReflectiveOperationException {
        // The blur runs on the downsampled recording, so the radius is divided as well; a radius
        // of 24 becomes 6 in node pixels.
        float scaledRadius = radius / DOWNSAMPLE;
        if (scaledRadius != appliedRadius) {
            Object effect = Api.CREATE_BLUR.invoke(null, scaledRadius, scaledRadius,
                    Shader.TileMode.CLAMP);
            Api.SET_EFFECT.invoke(node, effect);
            appliedRadius = scaledRadius;
            dirty = true;
        }
        if (dirty) {
            // Record the scene at reduced resolution with a margin so the blur has edge content.
            int margin = Math.max(1, (int) Math.ceil(scaledRadius * 3f));
            int left = -margin;
            int top = -margin;
            int right = (int) Math.ceil(width / DOWNSAMPLE) + margin;
            int bottom = (int) Math.ceil(height / DOWNSAMPLE) + margin;
            Api.POSITION.invoke(node, left, top, right, bottom);
            Canvas recording = (Canvas) Api.BEGIN.invoke(node, right - left, bottom - top);
            try {
                recording.translate(-left, -top);
                recording.scale(1f / DOWNSAMPLE, 1f / DOWNSAMPLE);
                // Bounds are passed in full-size coordinates to match the 1/4 scale applied just
                // above.
                flow.drawScene(recording, left * DOWNSAMPLE, top * DOWNSAMPLE,
                        right * DOWNSAMPLE, bottom * DOWNSAMPLE);
            } finally {
                // endRecording runs even when drawing throws, so the node is not left
                // mid-recording.
                Api.END.invoke(node);
            }
            dirty = false;
        }
        // The node only covers the view plus about three radii (the margin times DOWNSAMPLE). A
        // destination reaching beyond that first gets the unblurred scene painted underneath.
        if (destination.left < -radius * 3f || destination.top < -radius * 3f
                || destination.right > width + radius * 3f
                || destination.bottom > height + radius * 3f) {
            flow.drawScene(canvas, destination.left, destination.top, destination.right,
                    destination.bottom);
        }
        int save = canvas.save();
        try {
            // Scaling by DOWNSAMPLE maps the quarter-size node back onto full-size coordinates, so
            // a node position of -18 lands at -72.
            canvas.scale(DOWNSAMPLE, DOWNSAMPLE);
            Api.DRAW.invoke(canvas, node);
        } finally {
            canvas.restoreToCount(save);
        }
    }

    /**
     * Looks up every member once. Any failure becomes an ExceptionInInitializerError, and later
     * uses of the class then fail with a LinkageError.
     */
    private static final class Api {
        static final Constructor<?> CONSTRUCTOR;
        static final Method POSITION;
        static final Method BEGIN;
        static final Method END;
        static final Method DRAW;
        static final Method CREATE_BLUR;
        static final Method SET_EFFECT;

        static {
            try {
                Class<?> node = Class.forName("android.graphics.RenderNode");
                Class<?> effect = Class.forName("android.graphics.RenderEffect");
                CONSTRUCTOR = node.getConstructor(String.class);
                POSITION = node.getMethod("setPosition", int.class, int.class, int.class, int.class);
                BEGIN = node.getMethod("beginRecording", int.class, int.class);
                END = node.getMethod("endRecording");
                DRAW = Canvas.class.getMethod("drawRenderNode", node);
                CREATE_BLUR = effect.getMethod("createBlurEffect", float.class, float.class,
                        Shader.TileMode.class);
                SET_EFFECT = node.getMethod("setRenderEffect", effect);
            } catch (ReflectiveOperationException error) {
                throw new ExceptionInInitializerError(error);
            }
        }
    }
}
