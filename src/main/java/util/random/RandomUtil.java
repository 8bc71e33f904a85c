package util.random;

import java.io.Serializable;

public final class RandomUtil extends RandomBase implements Serializable {

    public final int nextInt2(int bound) {
        // bound must be positive, or Random.nextInt throws IllegalArgumentException.
        int value = RandomBase.provider.getRandom().nextInt(bound);
        return value;
    }

    public RandomUtil() {
        super(0);
    }
}
