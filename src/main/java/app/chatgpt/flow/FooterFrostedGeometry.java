/*
 * Computes the vertical band and gradient-mask range for a frosted footer strip as immutable
 * values that FooterFrostedRenderer consumes. Each factory returns null on non-finite or
 * non-positive input.
 */
package app.chatgpt.flow;

public final class FooterFrostedGeometry {
    public final float top, bottom, maskStart, maskEnd, alpha;
    public final boolean fadesIn;

    private FooterFrostedGeometry(float top, float bottom, float maskStart, float maskEnd,
            float alpha, boolean fadesIn) {
        this.top = top;
        this.bottom = bottom;
        this.maskStart = maskStart;
        this.maskEnd = maskEnd;
        this.alpha = alpha;
        this.fadesIn = fadesIn;
    }

    public static FooterFrostedGeometry create(float footerHeight, float density, int anchor,
            boolean keyboardOpen, float revealDistance) {
        if (!Float.isFinite(footerHeight) || !Float.isFinite(density)
                || !Float.isFinite(revealDistance) || footerHeight <= 0f || density <= 0f) {
            return null;
        }
        // Anchor 1 extends the band below the footer and fades out toward the bottom; anchor 2
        // extends it above and fades in. For example, height 96, density 2, keyboard closed and
        // anchor 1 give top 0, bottom 120 and a mask from 40 to 120.
        if (anchor != 1 && anchor != 2) return null;
        float expansion = (keyboardOpen ? 40f : 12f) * density;
        float featherHeight = keyboardOpen ? footerHeight + expansion : 40f * density;
        float top = anchor == 1 ? 0f : -expansion;
        float bottom = anchor == 1 ? footerHeight + expansion : footerHeight;
        float start = anchor == 1 ? bottom - featherHeight : top;
        float end = start + featherHeight;
        // Alpha ramps over 20 dp of reveal distance; at density 2 a distance of 20 gives 0.5, and
        // negative distances give 0.
        float alpha = Math.max(0f, Math.min(1f, revealDistance / (20f * density)));
        return new FooterFrostedGeometry(top, bottom, start, end, alpha, anchor == 2);
    }

    public static FooterFrostedGeometry insetBand(float visibleHeight, float zoneHeight,
            float density, int bottomInset) {
        if (!Float.isFinite(visibleHeight) || !Float.isFinite(zoneHeight)
                || !Float.isFinite(density) || visibleHeight <= 0f
                || zoneHeight <= 0f || zoneHeight > visibleHeight || density <= 0f) {
            return null;
        }
        float bottom = visibleHeight + Math.max(0, bottomInset);
        float top = bottom - zoneHeight;
        // The mask ends 14 dp above the bottom, or halfway if the zone is shorter; density 3 with
        // a zoneHeight of 30 gives bottom minus 15.
        float end = bottom - Math.min(density * 14f, zoneHeight / 2f);
        return new FooterFrostedGeometry(top, bottom, top, end, 1f, true);
    }

    public static FooterFrostedGeometry navigationBand(float visibleHeight, float density) {
        if (!Float.isFinite(visibleHeight) || !Float.isFinite(density)
                || visibleHeight <= 0f || density <= 0f) {
            return null;
        }
        float overlap = 4f * density;
        // The band starts 4 dp above zero so it overlaps that edge, and the fade spans exactly
        // that overlap.
        return new FooterFrostedGeometry(-overlap, visibleHeight, -overlap, 0f, 1f, true);
    }
}
