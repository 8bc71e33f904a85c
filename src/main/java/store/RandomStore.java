package store;

import java.util.Random;

/**
 * One java.util.Random per thread, made on that thread's first get. Kind 9 is the only kind.
 */
public final class RandomStore extends ThreadLocal<Object> {
    public RandomStore(int kind) {
    }

    @Override
    protected Object initialValue() {
        return new Random();
    }
}
