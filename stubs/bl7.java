/*
 * Stand-in for the target app's draw invalidation (key bl7): F asks a draw node to redraw by running
 * what the node was given for that.
 */
public final class bl7 {
    private bl7() {
    }

    static void F(b600 node) {
        Runnable redraw = ((f5i0) node).invalidated;
        if (redraw != null) redraw.run();
    }
}
