/*
 * Holds four fixed parameter sets for the backdrop, chosen by form factor and dark mode. Each set
 * pairs four control points with three color tables, and colorsAt cycles through those tables by
 * stage.
 */
package app.chatgpt.flow;

// Phone/pad light/dark preset.
final class MiuixOs3Preset {
  /**
   * points holds four triples, and update uses the first two values of each as a point position.
   * Each colors array holds 16 floats that update blends component by component.
   */
  final float[] points, colors1, colors2, colors3;
  /**
   * colorInterval × 500 gives the hold time in ms before each color spring. pointOffset is the
   * amplitude of the sin/cos drift added to each point.
   */
  final float colorInterval, light, saturation, pointOffset;

  private MiuixOs3Preset(
      float[] points, float[] colors1, float[] colors2, float[] colors3,
      float colorInterval, float light, float saturation, float pointOffset) {
    this.points = points;
    this.colors1 = colors1;
    this.colors2 = colors2;
    this.colors3 = colors3;
    this.colorInterval = colorInterval;
    this.light = light;
    this.saturation = saturation;
    this.pointOffset = pointOffset;
  }

  /**
   * Holds each color set for 2500 ms, against 4000 ms for PHONE_DARK and 3500 ms for both pad
   * presets.
   */
  static final MiuixOs3Preset PHONE_LIGHT =
      new MiuixOs3Preset(
          new float[] {
                .8f, .2f, 1, .8f, .9f, 1, .2f, .9f, 1, .2f, .2f, 1
              },
          new float[] {
                1, .90f, .94f, 1, 1, .84f, .89f, 1, .97f, .73f, .82f, 1, .64f, .65f, .98f, 1
              },
          new float[] {
                .58f, .74f, 1, 1, 1, .90f, .93f, 1, .74f, .76f, 1, 1, .97f, .77f, .84f, 1
              },
          new float[] {
                .98f, .86f, .90f, 1, .60f, .73f, .98f, 1, .92f, .93f, 1, 1, .56f, .69f, 1, 1
              },
          5f, .1f, .2f, .2f);

  static final MiuixOs3Preset PHONE_DARK =
      new MiuixOs3Preset(
          new float[] {
                .8f, .2f, 1, .8f, .9f, 1, .2f, .9f, 1, .2f, .2f, 1
              },
          new float[] {
                .2f, .06f, .88f, .4f, .3f, .14f, .55f, .5f, 0, .64f, .96f, .5f, .11f, .16f, .83f, .4f
              },
          new float[] {
                .07f, .15f, .79f, .5f, .62f, .21f, .67f, .5f, .06f, .25f, .84f, .5f, 0, .2f, .78f, .5f
              },
          new float[] {
                .58f, .3f, .74f, .4f, .27f, .18f, .60f, .5f, .66f, .26f, .62f, .5f, .12f, .16f, .70f, .6f
              },
          8f, 0, .17f, .4f);

  static final MiuixOs3Preset PAD_LIGHT =
      new MiuixOs3Preset(
          new float[] {
                .8f, .2f, 1, .8f, .9f, 1, .2f, .9f, 1, .2f, .2f, 1
              },
          new float[] {
                .99f, .77f, .86f, 1, .74f, .76f, 1, 1, .72f, .74f, 1, 1, .98f, .76f, .80f, 1
              },
          new float[] {
                .66f, .75f, 1, 1, 1, .86f, .91f, 1, .74f, .76f, 1, 1, .97f, .77f, .84f, 1
              },
          new float[] {
                .97f, .79f, .85f, 1, .65f, .68f, .98f, 1, .66f, .77f, 1, 1, .72f, .73f, .98f, 1
              },
          7f, .1f, .2f, .2f);

  static final MiuixOs3Preset PAD_DARK =
      new MiuixOs3Preset(
          new float[] {
                .8f, .2f, 1, .8f, .9f, 1, .2f, .9f, 1, .2f, .2f, 1
              },
          new float[] {
                .66f, .26f, .62f, .4f, .06f, .25f, .84f, .5f, 0, .64f, .96f, .5f, .14f, .18f, .55f, .5f
              },
          new float[] {
                .07f, .15f, .79f, .5f, .11f, .16f, .83f, .5f, .06f, .25f, .84f, .5f, .66f, .26f, .62f, .5f
              },
          new float[] {
                .58f, .3f, .74f, .5f, .11f, .16f, .83f, .5f, .66f, .26f, .62f, .5f, .27f, .18f, .60f, .6f
              },
          7f, 0, 0, .2f);

  /**
   * floorMod keeps negative stages in 0–3. Stages 1 and 3 return colors1 and colors3, while 0 and
   * 2 both return colors2, so the sequence runs colors2, colors1, colors2, colors3 and then
   * repeats.
   */
  float[] colorsAt(int stage) {
    switch (Math.floorMod(stage, 4)) {
      case 1:
        return colors1;
      case 3:
        return colors3;
      default:
        return colors2;
    }
  }
}
