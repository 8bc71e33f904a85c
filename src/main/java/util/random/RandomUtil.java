/*
 * Draws bounded ints from whatever Random the shared provider returns at call time. The bound must
 * be positive, as Random.nextInt requires.
 */
package util.random;

import java.io.Serializable;

public final class RandomUtil extends RandomBase implements Serializable {

    public final int nextInt(int bound) {
        return RandomBase.provider.getRandom().nextInt(bound);
    }

    public RandomUtil() {
        super(0);
    }
}
