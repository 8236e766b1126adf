/**
 * Measures milliseconds since the last reset call, and in sleepRemaining sleeps only for whatever
 * part of a target duration is still left, skipping zero or negative leftovers.
 */
public final class FrameTimer {
    private long startTime;

    public final void reset() {
        startTime = System.currentTimeMillis();
    }

    public final int elapsed() {
        return (int) (System.currentTimeMillis() - startTime);
    }

    public final void sleepRemaining(long target) {
        long remaining = target - elapsed();
        if (remaining > 0) {
            try {
                Thread.sleep(remaining);
            } catch (Exception e) {
            }
        }
    }
}
