/*
 * Stand-in for the target app's node draw scope (key pib0): a the canvas draw scope, b the node
 * being drawn.
 */
public final class pib0 {
    public final akf a;
    public final f5i0 b;

    public pib0(akf a, f5i0 b) {
        this.a = a;
        this.b = b;
    }
}
