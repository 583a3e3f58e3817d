/*
 * Stand-in for the target app's composer (key a1q): here it only holds the theme that x3t0.c reads.
 */
public final class a1q {
    public final x3t0 theme;

    public a1q(x3t0 theme) {
        this.theme = theme;
    }
}
