/*
 * Builds ranged draws from primitives that subclasses supply: nextBits plus full-width nextInt and
 * nextLong. The shared implementation is picked once at class load: LegacyRandom when gf.a_2.a is
 * below 34, otherwise of.a_2. The ranged methods reject empty ranges, mask bits when the width is
 * a power of two, and use rejection sampling otherwise.
 */
package app.random;

import jb.t1_2;

public abstract class RandomBase {
    public static final AbstractJavaRandom implementation;

    static {
        // the implementation depends on the platform SDK level, when it is known
        Integer sdkVersion = gf.a_2.a;
        implementation = sdkVersion != null && sdkVersion.intValue() < 34 ? new LegacyRandom() : new of.a_2();
    }

    public RandomBase() {
    }

    public abstract int nextBits(int bitCount);

    public abstract int nextInt();

    public int nextInt(int from, int until) {
        if (until <= from) {
            String message = t1_2.c(from, until);
            throw new IllegalArgumentException(message.toString());
        }
        int range = until - from;
        // until - from wraps to a non-positive int when the width exceeds Integer.MAX_VALUE. Width
        // exactly 2^31 wraps to MIN_VALUE and is treated below as a power of two, giving
        // nextBits(31).
        if (range <= 0 && range != Integer.MIN_VALUE) {
            // the range does not fit into an int: draw until a value falls inside
            int value;
            do {
                value = this.nextInt();
            } while (from > value || value >= until);
            return value;
        }
        int offset;
        // A power-of-two width needs no rejection. For width 8, 31 - numberOfLeadingZeros(8) = 31
        // - 28 = 3, so nextBits(3) yields 0..7.
        if ((-range & range) == range) {
            offset = this.nextBits(31 - Integer.numberOfLeadingZeros(range));
        } else {
            int bits;
            do {
                bits = this.nextInt() >>> 1;
                offset = bits % range;
            } while (range - 1 + (bits - offset) < 0);
        }
        return from + offset;
    }

    public abstract long nextLong();

    public long nextLong(long from, long until) {
        if (until <= from) {
            String message = t1_2.c(from, until);
            throw new IllegalArgumentException(message.toString());
        }
        long range = until - from;
        if (range > 0L) {
            long offset;
            if ((-range & range) == range) {
                int low = (int)range;
                int high = (int)(range >>> 32);
                // The single set bit is in the low or the high half. A low bit uses nextBits on
                // low alone. A high bit other than 1 puts nextBits of high above a full unsigned
                // nextInt. high == 1 (width 2^32) needs only nextInt's 32 unsigned bits.
                if (low != 0) {
                    offset = 0xFFFFFFFFL & (long)this.nextBits(31 - Integer.numberOfLeadingZeros(low));
                } else if (high != 1) {
                    offset = ((long)this.nextBits(31 - Integer.numberOfLeadingZeros(high)) << 32) + (0xFFFFFFFFL & (long)this.nextInt());
                } else {
                    offset = 0xFFFFFFFFL & (long)this.nextInt();
                }
            } else {
                long bits;
                do {
                    bits = this.nextLong() >>> 1;
                    offset = bits % range;
                } while (range - 1L + (bits - offset) < 0L);
            }
            return from + offset;
        }
        // the range does not fit into a long: draw until a value falls inside
        long value;
        do {
            value = this.nextLong();
        } while (from > value || value >= until);
        return value;
    }

    public RandomBase(int unused) {
    }
}
