/*
 * Hands out the Random held by a RandomStore built with 9. A null from the store fails the null
 * check, and a non-Random value fails the cast.
 */
package util.random;

import java.util.Random;

import store.RandomStore;

import kotlin.jvm.internal.Intrinsics;

public final class SafeRandomProvider extends RandomProvider {

    public final RandomStore randomStore = new RandomStore(9);

    @Override
    public Random getRandom() {
        Object value = this.randomStore.get();
        Intrinsics.checkNotNullExpressionValue(value, "get(...)");
        return (Random)value;
    }
}
