/* Position and direction arithmetic for the player's swipe and double-tap seeking. */
package com.sellania.mobile;

final class SeekMath {
    /** A swipe across the full width moves at most this far (or the whole title when shorter). */
    private static final long FULL_WIDTH_MS = 120_000L;

    private SeekMath() {}

    static long clamp(long positionMs, long durationMs) {
        return Math.max(0L, Math.min(positionMs, durationMs));
    }

    /** 0 while movement stays under threshold, 1 when mostly horizontal, 2 when mostly vertical. */
    static int direction(float dx, float dy, float threshold) {
        if (Math.abs(dx) < threshold && Math.abs(dy) < threshold) return 0;
        return Math.abs(dx) >= Math.abs(dy) ? 1 : 2;
    }

    static long swipe(long startMs, float dx, int widthPx, long durationMs) {
        long span = Math.min(durationMs, FULL_WIDTH_MS);
        return clamp(startMs + (long) (dx / Math.max(1, widthPx) * span), durationMs);
    }
}
