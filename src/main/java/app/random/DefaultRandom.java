/*
 * Serializable RandomBase whose methods all forward to the static implementation chosen once in
 * RandomBase, so every instance draws from that one shared generator.
 */
package app.random;

import java.io.Serializable;

public final class DefaultRandom
extends RandomBase
implements Serializable {
    @Override
    public final int nextBits(int bitCount) {
        return implementation.nextBits(bitCount);
    }

    @Override
    public final int nextInt() {
        return implementation.nextInt();
    }

    @Override
    public final int nextInt(int from, int until) {
        return implementation.nextInt(from, until);
    }

    @Override
    public final long nextLong() {
        return implementation.nextLong();
    }

    @Override
    public final long nextLong(long from, long until) {
        throw null;
    }
}
