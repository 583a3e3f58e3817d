/*
 * Stand-in for the target app's draw-behind modifier element (key o500): holds the draw block,
 * a Function1 that takes the draw scope.
 */
import kotlin.jvm.functions.Function1;

public final class o500 implements g5i0 {
    public final Function1<Object, Object> block;

    public o500(Function1<Object, Object> block) {
        this.block = block;
    }
}
