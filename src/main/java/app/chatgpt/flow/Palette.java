/*
 * Stateless helpers for color brightness, mapping a speed setting to a duration, mixing colors and
 * clamping.
 */
package app.chatgpt.flow;

import android.graphics.Color;

// Pure color and timing helpers. No Android View state is touched here.
public final class Palette {
  private Palette() {}

  /**
   * A weighted channel sum below 128 × 1000 counts as dark. Pure blue gives 29070, so it is dark;
   * mid grey 128 gives exactly 128000, so it is light.
   */
  public static boolean isDark(int color) {
    return Color.red(color) * 299
            + Color.green(color) * 587
            + Color.blue(color) * 114
        < 128000;
  }

  public static long durationMs(int percent) {
    int p = Math.max(1, Math.min(100, percent));
    // The percent is clamped to 1–100 first. 55 gives 60000 / 3.525 ≈ 17021 ms, and 100 gives
    // 10000 ms.
    return Math.round(60000d / (0.5d + p * 0.055d));
  }

  // Mixes two colors channel by channel by percent, rounding, with full alpha.
  static int mixOpaque(int a, int b, int percent) {
    int red = (Color.red(a) * (100 - percent) + Color.red(b) * percent + 50) / 100;
    int green = (Color.green(a) * (100 - percent) + Color.green(b) * percent + 50) / 100;
    int blue = (Color.blue(a) * (100 - percent) + Color.blue(b) * percent + 50) / 100;
    return Color.rgb(red, green, blue);
  }

  public static int clamp(int value, int min, int max) {
    return Math.max(min, Math.min(max, value));
  }
}
