/*
 * Lists the two background themes, each with its setting keys and default strength, and picks a
 * theme from a stored id and an SDK level.
 */
package app.chatgpt.flow;

public enum BackgroundTheme {
    CLASSIC(0, "经典流光", "speed", "strength", 70),
    MIUIX(1, "Miuix 原版", "miuix_speed", "miuix_strength", 100);

    public static final String KEY = "background_theme";
    public static final int DEFAULT_SPEED = 55;

    public final int id;
    public final String title;
    final String speedKey;
    final String strengthKey;
    final int defaultStrength;

    BackgroundTheme(int id, String title, String speedKey, String strengthKey,
            int defaultStrength) {
        this.id = id;
        this.title = title;
        this.speedKey = speedKey;
        this.strengthKey = strengthKey;
        this.defaultStrength = defaultStrength;
    }

    public static BackgroundTheme resolve(int id, int sdkInt) {
        // Any id other than MIUIX's, or an SDK level below 33, falls back to CLASSIC.
        return id == MIUIX.id && sdkInt >= 33 ? MIUIX : CLASSIC;
    }

    long frameDelayMillis() {
        // MIUIX frames are spaced about 16 ms apart and CLASSIC frames 33 ms.
        return this == MIUIX ? 16L : 33L;
    }
}
