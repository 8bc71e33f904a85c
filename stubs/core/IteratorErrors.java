// Stand-in for a shrinker's throw helper in the dormant play-services ClientSettings copy: the loop
// over optional API settings reads an element whose type nothing creates, which fails.
package core;

import java.util.Iterator;

public final class IteratorErrors {
    public static RuntimeException fromNext(Iterator<?> iterator) {
        iterator.next();
        return new NullPointerException();
    }
}
