/*
 * Holds one immutable set of appearance options as nine integers, in the order given by COLUMNS. A
 * set is built from a column lookup (fromColumns) or a comma-separated string (decode). The
 * constructor bounds each numeric value with Palette.clamp and resolves the theme against the SDK
 * level. values() and encode() write the values back in the same order, so each index must stay
 * aligned across COLUMNS, DEFAULTS, the constructor and values().
 */
package app.chatgpt.flow;

import java.util.function.ToIntFunction;

final class AppearanceSettings {
    static final String REMOTE_KEY = "config_v1";
    static final String[] COLUMNS = {
            "enabled", "speed", "strength", "ime_compat", "glass_enabled", "glass_blur",
            "glass_tint", "footer_frosted", BackgroundTheme.KEY
    };
    /**
     * The defaults are built with SDK level 32, so a MIUIX id in this position would still resolve
     * to CLASSIC.
     */
    static final AppearanceSettings DEFAULTS = new AppearanceSettings(new int[] {
            1, BackgroundTheme.DEFAULT_SPEED, BackgroundTheme.CLASSIC.defaultStrength, 0, 1, 22,
            38, 1, BackgroundTheme.CLASSIC.id
    }, 32);

    final boolean enabled;
    final int speed;
    final int strength;
    final boolean imeCompat;
    final boolean glassEnabled;
    final int blur;
    final int tint;
    final boolean footerFrosted;
    final BackgroundTheme theme;

    AppearanceSettings(int[] values, int sdkInt) {
        enabled = values[0] != 0;
        speed = Palette.clamp(values[1], 1, 100);
        strength = Palette.clamp(values[2], 0, 100);
        imeCompat = values[3] != 0;
        glassEnabled = values[4] != 0;
        blur = Palette.clamp(values[5], 0, 60);
        tint = Palette.clamp(values[6], 0, 100);
        footerFrosted = values[7] != 0;
        theme = BackgroundTheme.resolve(values[8], sdkInt);
    }

    /**
     * The lookup signals a missing column with Integer.MIN_VALUE, and such entries keep the
     * default; for example, an absent "glass_blur" leaves 22.
     */
    static AppearanceSettings fromColumns(ToIntFunction<String> column, int sdkInt) {
        int[] values = DEFAULTS.values();
        for (int index = 0; index < values.length; index++) {
            int value = column.applyAsInt(COLUMNS[index]);
            if (value != Integer.MIN_VALUE) values[index] = value;
        }
        return new AppearanceSettings(values, sdkInt);
    }

    int[] values() {
        return new int[] {
                enabled ? 1 : 0, speed, strength, imeCompat ? 1 : 0, glassEnabled ? 1 : 0,
                blur, tint, footerFrosted ? 1 : 0, theme.id
        };
    }

    String encode() {
        StringBuilder builder = new StringBuilder();
        for (int value : values()) {
            if (builder.length() > 0) builder.append(',');
            builder.append(value);
        }
        return builder.toString();
    }

    static AppearanceSettings decode(String encoded, int sdkInt) {
        if (encoded == null) return null;
        // The -1 limit keeps trailing empty fields, so "1,2," yields three parts and fails the
        // length check instead of being shortened.
        String[] parts = encoded.split(",", -1);
        if (parts.length != COLUMNS.length) return null;
        int[] values = new int[parts.length];
        for (int index = 0; index < values.length; index++) {
            try {
                values[index] = Integer.parseInt(parts[index]);
            } catch (NumberFormatException error) {
                // One non-numeric or empty part invalidates the whole string, and no partial
                // result is returned.
                return null;
            }
        }
        return new AppearanceSettings(values, sdkInt);
    }
}
