/*
 * Wraps a MultiTypeHolder's value as a map or set key whose equality and hash follow that value
 * alone.
 */
package app.camera;

import java.util.Arrays;
import java.util.Objects;

public final class ContentKey {
    public final Object key;

    /**
     * The holder's value is taken as the key.
     */
    public ContentKey(MultiTypeHolder multiTypeHolder) {
        this.key = multiTypeHolder.value;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof ContentKey)) {
            return false;
        }
        return Objects.equals(this.key, ((ContentKey) other).key);
    }

    @Override
    public final int hashCode() {
        // Hashing a one-element array yields 31 plus the value's hash, or 31 for a null key, so it
        // agrees with the null-tolerant equals.
        return Arrays.hashCode(new Object[]{this.key});
    }
}
