/*
 * Adapts the java.util.Random that getImpl returns to RandomBase. nextInt and nextLong pass
 * straight through, and nextBits keeps the top bitCount bits of one nextInt; for example, bitCount
 * 3 shifts right by 29. getImpl is called again on every draw.
 */
package app.random;

import java.util.Random;

public abstract class AbstractJavaRandom
extends RandomBase {
    public abstract Random getImpl();

    @Override
    public final int nextBits(int bitCount) {
        Random random = this.getImpl();
        // the mask makes a bit count of 0 yield 0
        return random.nextInt() >>> 32 - bitCount & -bitCount >> 31;
    }

    @Override
    public final int nextInt() {
        Random random = this.getImpl();
        return random.nextInt();
    }

    @Override
    public final long nextLong() {
        Random random = this.getImpl();
        return random.nextLong();
    }

    public AbstractJavaRandom() {
        super(0);
    }
}
