/*
 * Renders an animated background, and glass-region copies of it, for two themes. For CLASSIC, a 56
 * by 112 grid is sampled from MiuixBackdrop, written into a bitmap and stretched over the view by
 * a BitmapShader. For MIUIX, a MiuixOs3Backdrop drives a MiuixRuntimeShader drawn over a flat
 * surface color. prepare() caches the last size, color, strength, time and speed so that repeated
 * calls skip the work, and drawScene() paints whatever prepare() last built, which is why
 * BackdropBlur can call it back.
 */
package app.chatgpt.flow;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;

public final class FlowRenderer {
    private static final int SAMPLES_X = 56;
    private static final int SAMPLES_Y = 112;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG
            | Paint.DITHER_FLAG);
    private final Matrix scale = new Matrix();
    private final int[] pixels = new int[SAMPLES_X * SAMPLES_Y];
    private final MiuixBackdrop effect = new MiuixBackdrop();
    /**
     * CLASSIC sampling receives time measured from this creation moment.
     */
    private final long start = SystemClock.uptimeMillis();

    private Bitmap bitmap;
    private BitmapShader background;
    private BackdropBlur blur;
    private BackgroundTheme theme = BackgroundTheme.CLASSIC;
    private MiuixRuntimeShader os3Shader;
    private MiuixOs3Backdrop os3;
    private final BackdropClock os3Clock = new BackdropClock();
    /**
     * Set on the first failure and never cleared, so a failing path is not retried.
     */
    private boolean blurUnavailable, os3Unavailable;
    private float width, height;
    /**
     * strength starts at -1 and phaseTime at Long.MIN_VALUE so that the first prepare() call
     * misses the cache.
     */
    private int base, phaseSpeed, strength = -1;
    private long phaseTime = Long.MIN_VALUE;

    void setTheme(BackgroundTheme theme) {
        // Clearing width, height, phaseTime and the blur forces the next prepare() to rebuild for
        // the new theme, and the MIUIX clock restarts.
        if (this.theme == theme) return;
        this.theme = theme;
        os3Clock.reset();
        phaseTime = Long.MIN_VALUE;
        width = height = 0f;
        blur = null;
    }

    public void draw(Canvas canvas, float width, float height, int base, boolean animated,
            int phaseSpeed, int strength) {
        draw(canvas, width, height, base, base, animated, phaseSpeed, strength);
    }

    public void draw(Canvas canvas, float width, float height, int base, int outlineColor,
            boolean animated, int phaseSpeed, int strength) {
        drawAt(canvas, width, height, base, outlineColor, animated, phaseSpeed, strength,
                SystemClock.uptimeMillis());
    }

    public void drawAt(Canvas canvas, float width, float height, int base, int outlineColor,
            boolean animated, int phaseSpeed, int strength, long uptimeMillis) {
        if (width <= 0f || height <= 0f) return;
        // With animation off or zero strength, only the outline color is filled and the MIUIX
        // clock resets, so resumed animation starts from zero elapsed time.
        if (!animated || strength == 0) {
            os3Clock.reset();
            fill(canvas, 0f, 0f, width, height, outlineColor);
            return;
        }
        prepare(width, height, base, strength, uptimeMillis, phaseSpeed);
        drawScene(canvas, 0f, 0f, width, height);
    }

    void drawGlass(Canvas canvas, RectF bounds, float width, float height, int base,
            int strength, long phaseTime, int phaseSpeed, float radius) {
        if (strength == 0) {
            fill(canvas, bounds.left, bounds.top, bounds.right, bounds.bottom, base);
            return;
        }
        prepare(width, height, base, strength, phaseTime, phaseSpeed);
        // The blur needs a positive radius and a hardware canvas; otherwise, or after any earlier
        // failure, the region gets the unblurred scene.
        if (radius > 0f && !blurUnavailable && canvas.isHardwareAccelerated()) {
            try {
                if (blur == null) blur = new BackdropBlur();
                blur.draw(canvas, this, width, height, radius, bounds);
                return;
            } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
                blurUnavailable = true;
                blur = null;
            }
        }
        drawScene(canvas, bounds.left, bounds.top, bounds.right, bounds.bottom);
    }

    void drawScene(Canvas canvas, float left, float top, float right, float bottom) {
        if (theme == BackgroundTheme.MIUIX) {
            // The base is blended toward the theme surface by strength only when the shader
            // exists; without the shader, the plain base is filled and nothing more is drawn.
            int contentBase = os3Shader == null
                    ? base
                    : Palette.mixOpaque(base, MiuixOs3Backdrop.surface(Palette.isDark(base)),
                            strength);
            fill(canvas, left, top, right, bottom, contentBase);
            if (os3Shader == null) return;
            int save = canvas.save();
            try {
                // Clipping to the view keeps the shader inside the prepared area when the
                // requested bounds extend past it, as BackdropBlur's margins do.
                canvas.clipRect(0f, 0f, width, height);
                paint.setColor(Color.WHITE);
                // Strength on a 0 to 100 scale maps to alpha; 50 gives round(127.5) = 128.
                paint.setAlpha(Math.round(strength * 255f / 100f));
                paint.setShader(os3Shader.shader);
                canvas.drawRect(left, top, right, bottom, paint);
            } finally {
                canvas.restoreToCount(save);
            }
            return;
        }
        paint.setColor(Color.WHITE);
        paint.setShader(background);
        canvas.drawRect(left, top, right, bottom, paint);
    }

    private void fill(Canvas canvas, float left, float top, float right, float bottom, int color) {
        paint.setShader(null);
        paint.setColor(color);
        canvas.drawRect(left, top, right, bottom, paint);
    }

    private void prepare(float width, float height, int base, int strength, long phaseTime,
            int phaseSpeed) {
        if (this.width == width && this.height == height && this.base == base
                && this.strength == strength && this.phaseTime == phaseTime
                && this.phaseSpeed == phaseSpeed) {
            return;
        }
        // A size change drops the blur so that a new node is recorded at the new dimensions.
        if (this.width != width || this.height != height) blur = null;
        if (theme == BackgroundTheme.CLASSIC) {
            // This runs before the fields update, so it compares the old size against the new one
            // to decide whether to rescale.
            prepareClassicShader(width, height);
        }
        this.width = width;
        this.height = height;
        this.base = base;
        this.strength = strength;
        this.phaseTime = phaseTime;
        this.phaseSpeed = phaseSpeed;
        if (theme == BackgroundTheme.MIUIX) {
            updateOs3(phaseTime, phaseSpeed);
        } else {
            updateClassicPixels(width, height, base, strength, phaseTime, phaseSpeed);
        }
        if (blur != null) blur.invalidate();
    }

    private void prepareClassicShader(float width, float height) {
        if (background == null) {
            bitmap = Bitmap.createBitmap(SAMPLES_X, SAMPLES_Y, Bitmap.Config.ARGB_8888);
            bitmap.setHasAlpha(false);
            background = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        }
        // The shader rescales only on a size change; a 560 by 1120 view scales the grid by 10 in
        // both directions.
        if (this.width != width || this.height != height) {
            scale.setScale(width / SAMPLES_X, height / SAMPLES_Y);
            background.setLocalMatrix(scale);
        }
    }

    private void updateOs3(long phaseTime, int phaseSpeed) {
        if (os3Unavailable) return;
        try {
            if (os3Shader == null) {
                os3Shader = new MiuixRuntimeShader();
                os3 = new MiuixOs3Backdrop();
            }
            long elapsed = os3Clock.elapsedAt(phaseTime, phaseSpeed);
            float density = Resources.getSystem().getDisplayMetrics().density;
            // The pad decision uses the size in dp, dividing pixels by the system density.
            boolean pad = MiuixOs3Backdrop.usePad(width / density, height / density);
            // elapsed already reflects phaseSpeed through os3Clock, and the fixed DEFAULT_SPEED is
            // passed alongside it.
            os3.update(width, height, pad, Palette.isDark(base), elapsed,
                    BackgroundTheme.DEFAULT_SPEED);
            os3Shader.update(os3);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ignored) {
            os3Unavailable = true;
            os3Shader = null;
        }
    }

    private void updateClassicPixels(float width, float height, int base, int strength,
            long phaseTime, int phaseSpeed) {
        effect.prepare(base, strength, phaseTime - start, phaseSpeed);
        for (int y = 0; y < SAMPLES_Y; y++) {
            // Sampling happens at cell centers: row 0 gives v = 0.5/112 and the last row gives
            // 111.5/112.
            float v = (y + 0.5f) / SAMPLES_Y;
            for (int x = 0; x < SAMPLES_X; x++) {
                float u = (x + 0.5f) / SAMPLES_X;
                // Each sample receives both normalized (u, v) and pixel coordinates.
                pixels[y * SAMPLES_X + x] = effect.sample(u, v, u * width, v * height);
            }
        }
        bitmap.setPixels(pixels, 0, SAMPLES_X, 0, 0, SAMPLES_X, SAMPLES_Y);
    }
}
