/*
 * Stand-in for the target app's theme (key x3t0): c(composer) gives the current theme, whose colour
 * group c holds the background colour g, packed with the ARGB in the upper 32 bits.
 */
public final class x3t0 {
    public final Colors c;

    public x3t0(int background) {
        c = new Colors((long) background << 32);
    }

    static x3t0 c(a1q composer) {
        return composer.theme;
    }

    /** The theme's colour group. */
    public static final class Colors {
        final long g;

        Colors(long g) {
            this.g = g;
        }
    }
}
