/*
 * Stand-in for the target app's draw parameters (key yjf): c the Compose canvas, which holds the
 * platform Canvas, and d the size packed as two floats (width in the upper 32 bits).
 */
import android.graphics.Canvas;

public final class yjf {
    public final Holder c;
    public final long d;

    public yjf(Canvas canvas, float width, float height) {
        c = new Holder(canvas);
        d = (long) Float.floatToRawIntBits(width) << 32
                | (Float.floatToRawIntBits(height) & 0xffffffffL);
    }

    /** The Compose canvas around the platform one. */
    public static final class Holder {
        final Canvas canvas;

        Holder(Canvas canvas) {
            this.canvas = canvas;
        }
    }
}
