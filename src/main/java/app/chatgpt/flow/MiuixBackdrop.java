/*
 * Computes per-pixel colors of an animated background in software. prepare has to run for each
 * frame before sample: it picks the dark or light preset from the base color, turns strength into
 * a 0 to 1 amount, blends two palette rows over time and moves four control points, storing all of
 * it in instance fields. sample then weights each point's color by distance, adds a slowly moving
 * noise warp and per-pixel dither, and blends the result over the base color by amount.
 */
package app.chatgpt.flow;

/** Software rendering of the Miuix backdrop background and its light and dark presets. */
public final class MiuixBackdrop {
    /**
     * Points are (x, y, radius) triples for four points; each palette row holds one color per
     * point, and three rows are cycled over time.
     */
    private static final Preset DARK = new Preset(
            0xFF111B40, 0.055F, 0.004F,
            new float[]{
                    0.060F, 0.150F, 0.850F,
                    0.530F, 0.290F, 0.830F,
                    0.530F, 0.820F, 0.760F,
                    0.990F, 0.720F, 0.780F,
            },
            new int[][]{
                    {0xFF07132F, 0xFF10245B, 0xFF142A62, 0xFF2E1D51},
                    {0xFF08132E, 0xFF102760, 0xFF15295F, 0xFF2D1D4C},
                    {0xFF081431, 0xFF0D2665, 0xFF172B61, 0xFF301D53},
            });
    private static final Preset LIGHT = new Preset(
            0xFFFBE3EF, 0.055F, 0.005F,
            new float[]{
                    0.090F, 0.150F, 0.970F,
                    0.300F, 0.750F, 0.840F,
                    0.640F, 0.940F, 0.740F,
                    1.060F, 0.310F, 0.830F,
            },
            new int[][]{
                    {0xFFAAAEF1, 0xFFFAD2E9, 0xFFFDE6EF, 0xFFFFEDF7},
                    {0xFFABAEF4, 0xFFFBD3EB, 0xFFFCE4EE, 0xFFFFEEF8},
                    {0xFFA9ACF1, 0xFFFAD1E8, 0xFFFEE6F0, 0xFFFFEEF8},
            });

    private Preset preset;
    private int base;
    private float amount;
    private float time;
    private final float[] pointX = new float[4];
    private final float[] pointY = new float[4];
    private final float[] red = new float[4];
    private final float[] green = new float[4];
    private final float[] blue = new float[4];

    public void prepare(int base, int strengthPercent, long timeMillis, int speedPercent) {
        this.base = base;
        preset = Palette.isDark(base) ? DARK : LIGHT;
        // Strength is clamped before scaling, e.g. 150 gives 1.0 and -5 gives 0.
        amount = Palette.clamp(strengthPercent, 0, 100) / 100F;

        long colorDuration = Palette.durationMs(speedPercent);
        long colorCycle = colorDuration * 4;
        // Phase runs from 0 up to 4 over four durations, e.g. duration 1000 and time 2500 give
        // phase 2.5, segment 2, and a mix of smooth(0.5) = 0.5 from row colorIndex(2) = 1 toward
        // row colorIndex(3) = 2.
        float colorPhase = Math.floorMod(timeMillis, colorCycle) * 4F / colorCycle;
        int fromSegment = (int) colorPhase;
        float colorMix = smooth(colorPhase - fromSegment);
        int[] from = preset.colors[colorIndex(fromSegment)];
        int[] to = preset.colors[colorIndex(fromSegment + 1)];

        long flowDuration = colorDuration * 64L;
        // time advances by 1 per color duration and wraps at 64; hash reduces its inputs modulo
        // 64, so the noise offset by time stays continuous across that wrap.
        time = Math.floorMod(timeMillis, flowDuration) * 64F / flowDuration;
        double angle = time * Math.PI * 2.0;
        for (int i = 0; i < 4; i++) {
            int offset = i * 3;
            float x = preset.points[offset];
            float y = preset.points[offset + 1];
            // Each point is moved up to 0.032 by sine and cosine of the angle, which turns once
            // per color duration; pointY uses the already moved pointX.
            pointX[i] = x + (float) Math.sin(y + angle) * 0.032F;
            pointY[i] = y + (float) Math.cos(pointX[i] + angle) * 0.032F;
            red[i] = mix(channel(from[i], 16), channel(to[i], 16), colorMix);
            green[i] = mix(channel(from[i], 8), channel(to[i], 8), colorMix);
            blue[i] = mix(channel(from[i], 0), channel(to[i], 0), colorMix);
        }
    }

    public int sample(float x, float y, float pixelX, float pixelY) {
        if (amount == 0F) {
            return base;
        }
        // y is flipped so that the point coordinates are measured from the bottom edge.
        float sy = 1F - y;
        float pointRed = 0F;
        float pointGreen = 0F;
        float pointBlue = 0F;
        float alpha = 0F;
        for (int i = 0; i < 4; i++) {
            float dx = x - pointX[i];
            float dy = sy - pointY[i];
            // The weight is 1 at a point and 0 at or beyond its radius, e.g. radius 0.85 and
            // distance 0.425 give smooth(0.5) = 0.5; later points are mixed over earlier ones, so
            // point order matters where they overlap.
            float weight = smooth(1F - (float) Math.sqrt(dx * dx + dy * dy) / preset.points[i * 3 + 2]);
            pointRed = mix(pointRed, red[i], weight);
            pointGreen = mix(pointGreen, green[i], weight);
            pointBlue = mix(pointBlue, blue[i], weight);
            // alpha accumulates point coverage; the uncovered part, 1 - alpha, lets the preset
            // surface color show through in composite.
            alpha = mix(alpha, 1F, weight);
        }
        // Mixing each channel toward the brightest channel by the saturation amount pulls the
        // color toward gray where the warp is strong.
        float tone = Math.max(pointRed, Math.max(pointGreen, pointBlue));
        float warp = smooth(perlin(x * 1.5F - time, sy * 1.5F - time));
        float saturation = preset.saturationOffset * warp;
        float definition = preset.lightOffset * warp * alpha;
        float surfaceWeight = 1F - alpha;
        // Dither noise from the pixel position
        float noise = (fract(fract(pixelX * 0.06711056F + pixelY * 0.00583715F)
                * 52.982918F) - 0.5F) / 255F;

        int red = composite(16, mix(pointRed, tone, saturation) + definition, surfaceWeight, noise);
        int green = composite(8, mix(pointGreen, tone, saturation) + definition, surfaceWeight, noise);
        int blue = composite(0, mix(pointBlue, tone, saturation) + definition, surfaceWeight, noise);
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    /**
     * Blends the base channel toward effect plus weighted surface plus noise by amount, then
     * clamps to 0 to 1 and rounds to 0 to 255.
     */
    private int composite(int shift, float effect, float surfaceWeight, float noise) {
        float color = channel(base, shift);
        float surface = channel(preset.surface, shift);
        float value = mix(color, effect + surface * surfaceWeight + noise, amount);
        return Math.round(Math.max(0F, Math.min(1F, value)) * 255F);
    }

    /**
     * Segments 0, 1, 2, 3 map to rows 1, 0, 1, 2, so the middle row appears twice per cycle;
     * prepare only passes non-negative segments.
     */
    private static int colorIndex(int sourceIndex) {
        switch (sourceIndex % 4) {
            case 1: return 0;
            case 3: return 2;
            default: return 1;
        }
    }

    private static float channel(int color, int shift) {
        return (color >>> shift & 0xFF) / 255F;
    }

    private static float mix(float from, float to, float amount) {
        return from + (to - from) * amount;
    }

    /**
     * Clamped smoothstep: 0 below 0, 1 above 1, and an S-curve between.
     */
    private static float smooth(float value) {
        float unit = Math.max(0F, Math.min(1F, value));
        return unit * unit * (3F - 2F * unit);
    }

    private static float fract(float value) {
        return value - (float) Math.floor(value);
    }

    /**
     * Lattice coordinates are reduced into 0 to 64 first, so the hash, and with it the noise,
     * repeats every 64 units.
     */
    private static float hash(float x, float y) {
        x -= (float) Math.floor(x / 64F) * 64F;
        y -= (float) Math.floor(y / 64F) * 64F;
        x = fract(x * 0.13F);
        y = fract(y * 0.13F);
        float shiftedX = 3.333F + x;
        float dot = (y + 3.333F) * x + y * shiftedX + shiftedX * x;
        return fract((y + x + 2F * dot) * (x + dot));
    }

    /**
     * Value noise: the hashes of the four surrounding lattice corners are blended with smoothed
     * fractional weights, so the result stays within 0 to 1.
     */
    private static float perlin(float x, float y) {
        float cx = (float) Math.floor(x);
        float cy = (float) Math.floor(y);
        float tx = smooth(x - cx);
        float ty = smooth(y - cy);
        return mix(mix(hash(cx, cy), hash(cx + 1F, cy), tx),
                mix(hash(cx, cy + 1F), hash(cx + 1F, cy + 1F), tx), ty);
    }

    private static final class Preset {
        final int surface;
        final float saturationOffset;
        final float lightOffset;
        final float[] points;
        final int[][] colors;

        Preset(int surface, float saturationOffset, float lightOffset, float[] points, int[][] colors) {
            this.surface = surface;
            this.saturationOffset = saturationOffset;
            this.lightOffset = lightOffset;
            this.points = points;
            this.colors = colors;
        }
    }
}
