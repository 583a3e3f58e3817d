/*
 * Stand-in for the target app's Modifier.Node (key f5i0): a its owner node (itself), n whether it
 * is attached, and what the host runs when bl7.F asks it to redraw.
 */
public class f5i0 implements b600 {
    public f5i0 a = this;
    public boolean n = true;
    public Runnable invalidated;
}
