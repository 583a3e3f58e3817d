/*
 * Computes per-frame inputs for an animated gradient backdrop. update picks a preset from the pad
 * and dark flags, then overwrites the fixed arrays in place with size, bounds, four drifting
 * points, seconds and a blended color set. colorStage times that blend as a hold followed by an
 * underdamped spring step.
 */
package app.chatgpt.flow;

public final class MiuixOs3Backdrop {
  private static final float FULL_SIZE = 0.8f, DAMPING = 0.9f;
  private static final double NATURAL_FREQUENCY = Math.sqrt(35.0);
  private static final double DECAY = NATURAL_FREQUENCY * DAMPING;
  private static final double FREQUENCY =
      NATURAL_FREQUENCY * Math.sqrt(1.0 - (double) DAMPING * DAMPING);
  /**
   * The spring's response is 1 - e^(-DECAY t)(cos + SINE_COEFFICIENT sin), and its envelope
   * amplitude is hypot(1, SINE_COEFFICIENT). SPRING_MS solves for the time where that envelope
   * reaches 0.01, which comes to about 1020 ms.
   */
  private static final double SINE_COEFFICIENT = DECAY / FREQUENCY;
  // Time until the spring settles within 0.01 of its target.
  private static final long SPRING_MS =
      (long) (Math.log(Math.hypot(1.0, SINE_COEFFICIENT) / 0.01f) * 1000.0 / DECAY);
  MiuixOs3Preset preset;
  final float[] resolution = new float[2];
  final float[] bound = new float[4];
  final float[] colors = new float[16], pointsAnim = new float[8], time = new float[1];

  static boolean usePad(float viewW, float viewH) {
    // Wide or near-square windows use the pad presets.
    return viewW >= 840f || viewW >= 600f && viewH / viewW < 1.2f;
  }

  void update(
      float width, float height, boolean pad, boolean dark, long elapsed, int speedPct) {
    preset =
        pad
            ? (dark ? MiuixOs3Preset.PAD_DARK : MiuixOs3Preset.PAD_LIGHT)
            : (dark ? MiuixOs3Preset.PHONE_DARK : MiuixOs3Preset.PHONE_LIGHT);
    resolution[0] = width;
    resolution[1] = height;
    // Landscape example, 2000×1000: left = 1 - 0.4 - 1 = -0.4 and right = 2. A portrait window
    // gives left 0.2 and right 0.8.
    float left = width > height ? 1f - FULL_SIZE / 2f - width / height / 2f : 1f - FULL_SIZE;
    float right = width > height ? width / height : FULL_SIZE;
    bound[0] = 0f;
    bound[1] = left;
    bound[2] = 1f;
    bound[3] = right;
    // Scale elapsed time by the speed setting relative to the default of 55.
    long scaledElapsed =
        Math.max(0, Math.round(elapsed * (speedPct / (double) BackgroundTheme.DEFAULT_SPEED)));
    time[0] = scaledElapsed / 1000f;
    for (int i = 0; i < 4; i++) {
      float px = preset.points[i * 3];
      float py = preset.points[i * 3 + 1];
      px += (float) Math.sin(time[0] + py) * preset.pointOffset;
      // py uses the px already shifted on the line above, so the two offsets are coupled.
      py += (float) Math.cos(time[0] + px) * preset.pointOffset;
      pointsAnim[i * 2] = px;
      pointsAnim[i * 2 + 1] = py;
    }
    // Example with colorInterval 5: the hold is 2500 ms, and a stage of 0.84 blends 84% of the way
    // from colorsAt(0) to colorsAt(1).
    float stage = colorStage(scaledElapsed, (long) (preset.colorInterval * 500f));
    int from = (int) stage;
    float progress = stage - from;
    float[] a = preset.colorsAt(from), b = preset.colorsAt(from + 1);
    for (int i = 0; i < colors.length; i++) colors[i] = a[i] + (b[i] - a[i]) * progress;
  }

  static float colorStage(long cycleMs, long holdMs) {
    long periodMs = SPRING_MS + holdMs;
    long completed = cycleMs / periodMs, phaseMs = cycleMs % periodMs - holdMs;
    // During the hold part of each period the stage sits on an integer. completed % 4 wraps 3 back
    // to 0, which colorsAt maps to the same set as stage 4, so the wrap does not jump.
    if (phaseMs <= 0) return completed % 4;
    double seconds = phaseMs / 1000.0;
    float spring =
        (float) (1.0 - Math.exp(-DECAY * seconds)
            * (Math.cos(FREQUENCY * seconds) + SINE_COEFFICIENT * Math.sin(FREQUENCY * seconds)));
    return completed % 4 + spring;
  }

  static int surface(boolean dark) {
    return dark ? 0xff000000 : 0xfff7f7f7;
  }
}
