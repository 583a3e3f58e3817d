/*
 * Holds the MIUIX theme's shader: an android.graphics.RuntimeShader (API 33, reached by reflection)
 * built from the AGSL program below. update hands it the backdrop's per-frame arrays as uniforms.
 * Each pixel is placed in the bound frame and blends the four colours by its nearness to the four
 * moving points, so the colours drift as the points and the colour sets change.
 */
package app.chatgpt.flow;

import android.graphics.Shader;

import java.lang.reflect.Method;

final class MiuixRuntimeShader {
  private static final String PROGRAM =
      "uniform float2 resolution;\n"
          + "uniform float4 bound;\n"
          + "uniform float2 pointsAnim[4];\n"
          + "uniform float4 colors[4];\n"
          + "uniform float time;\n"
          + "half4 main(float2 fragCoord) {\n"
          + "  float2 uv = fragCoord / resolution;\n"
          + "  float2 p = float2(mix(bound.y, bound.w, uv.x), mix(bound.z, bound.x, uv.y));\n"
          + "  float4 sum = float4(0.0);\n"
          + "  float total = 0.0;\n"
          + "  for (int i = 0; i < 4; i++) {\n"
          + "    float2 d = p - pointsAnim[i];\n"
          + "    float w = 1.0 / (dot(d, d) * 12.0 + 0.05);\n"
          + "    sum += colors[i] * w;\n"
          + "    total += w;\n"
          + "  }\n"
          + "  float4 c = sum / total;\n"
          + "  c.rgb += (sin(time + uv.x * 3.0) * 0.5 + 0.5) * 0.02;\n"
          + "  c = clamp(c, 0.0, 1.0);\n"
          + "  return half4(c.rgb * c.a, c.a);\n"
          + "}\n";

  final Shader shader;
  private final Method setUniform;

  MiuixRuntimeShader() throws ReflectiveOperationException {
    Class<?> type = Class.forName("android.graphics.RuntimeShader");
    shader = (Shader) type.getConstructor(String.class).newInstance(PROGRAM);
    setUniform = type.getMethod("setFloatUniform", String.class, float[].class);
  }

  void update(MiuixOs3Backdrop backdrop) throws ReflectiveOperationException {
    setUniform.invoke(shader, "resolution", backdrop.resolution);
    setUniform.invoke(shader, "bound", backdrop.bound);
    setUniform.invoke(shader, "pointsAnim", backdrop.pointsAnim);
    setUniform.invoke(shader, "colors", backdrop.colors);
    setUniform.invoke(shader, "time", backdrop.time);
  }
}
