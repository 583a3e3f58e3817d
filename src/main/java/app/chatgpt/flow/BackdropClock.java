/*
 * Accumulates animation time scaled by speed, so a speed change alters the rate from that frame
 * onward without a jump in phase.
 */
package app.chatgpt.flow;

public final class BackdropClock {
    private long lastFrame = Long.MIN_VALUE;
    private int lastSpeed = BackgroundTheme.DEFAULT_SPEED;
    private double elapsed;

    public long elapsedAt(long uptimeMillis, int speed) {
        if (lastFrame != Long.MIN_VALUE && uptimeMillis < lastFrame) {
            return Math.round(elapsed);
        }
        if (lastFrame != Long.MIN_VALUE) {
            // Time since the last frame is scaled by the previous speed; 100 ms at speed 110 adds
            // 200.
            elapsed += (uptimeMillis - lastFrame) * (lastSpeed / (double) BackgroundTheme.DEFAULT_SPEED);
        }
        lastFrame = uptimeMillis;
        lastSpeed = speed;
        return Math.round(elapsed);
    }

    public void reset() {
        lastFrame = Long.MIN_VALUE;
        elapsed = 0.0;
    }
}
