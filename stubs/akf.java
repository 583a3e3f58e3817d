/*
 * Stand-in for the target app's canvas draw scope (key akf): a holds its draw parameters.
 */
public final class akf {
    public final yjf a;

    public akf(yjf a) {
        this.a = a;
    }
}
