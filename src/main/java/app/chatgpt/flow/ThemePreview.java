/*
 * The live preview of the settings screen: paints, inside rounded corners, the background that the
 * module would draw with the stored settings through one FlowRenderer, and one control-sized glass
 * panel through GlassRenderer when the background and glass are on (a plain surface fill where the
 * canvas cannot take glass). While shown and enabled it redraws at the theme's frame delay.
 */
package app.chatgpt.flow;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

final class ThemePreview extends View {
    private final SettingsViews ui;
    private final SharedPreferences prefs;
    private final FlowRenderer renderer = new FlowRenderer();
    private final GlassRenderer glass = new GlassRenderer();
    private final Paint plain = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path corners = new Path();
    private final RectF bounds = new RectF();
    private final RectF panel = new RectF();

    ThemePreview(SettingsViews ui, SharedPreferences prefs) {
        super(ui.context);
        this.ui = ui;
        this.prefs = prefs;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        if (width <= 0 || height <= 0) return;
        BackgroundTheme theme = SettingsProvider.theme(prefs);
        int speed = SettingsProvider.speed(prefs, theme);
        int strength = SettingsProvider.strength(prefs, theme);
        boolean enabled = prefs.getBoolean("enabled", true);
        long now = SystemClock.uptimeMillis();
        renderer.setTheme(theme);
        bounds.set(0, 0, width, height);
        corners.rewind();
        corners.addRoundRect(bounds, ui.dp(20), ui.dp(20), Path.Direction.CW);
        int save = canvas.save();
        canvas.clipPath(corners);
        renderer.drawAt(canvas, width, height, ui.background, ui.background, enabled, speed,
                strength, now);
        if (enabled && prefs.getBoolean("glass_enabled", true)) {
            float radius = ui.dp(24);
            panel.set(width * .2f, height - ui.dp(68), width * .8f, height - ui.dp(20));
            float density = getResources().getDisplayMetrics().density;
            if (!glass.draw(canvas, panel, radius, radius, 0, 0, renderer, width, height,
                    ui.background, ui.surface, speed, strength, now, density,
                    prefs.getInt("glass_blur", 22), prefs.getInt("glass_tint", 38), false)) {
                plain.setColor(ui.surface);
                canvas.drawRoundRect(panel, radius, radius, plain);
            }
        }
        canvas.restoreToCount(save);
        if (enabled && strength > 0) postInvalidateDelayed(theme.frameDelayMillis());
    }
}
