/*
 * Backs RandomProvider with per-thread generators, so concurrent callers never contend on one
 * shared Random.
 */
package fallback;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import util.random.RandomProvider;

/**
 * Hands out the calling thread's ThreadLocalRandom.
 */
public final class FallbackRandomProvider extends RandomProvider {
    @Override
    public Random getRandom() {
        return ThreadLocalRandom.current();
    }
}
