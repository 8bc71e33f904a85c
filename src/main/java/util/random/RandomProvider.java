/*
 * Base for sources of a java.util.Random, which RandomUtil asks for on every draw.
 */
package util.random;

import java.util.Random;

public abstract class RandomProvider extends RandomBase {

    public abstract Random getRandom();

    public RandomProvider() {
        super(0);
    }
}
