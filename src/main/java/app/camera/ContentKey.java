package app.camera;

import compare.Equality;

import java.util.Arrays;

public final class ContentKey {
    public final Key key;

    /**
     * The holder's value must be a Key, otherwise the cast throws.
     */
    public ContentKey(MultiTypeHolder multiTypeHolder) {
        this.key = (Key) multiTypeHolder.value;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof ContentKey)) {
            return false;
        }
        return Equality.equal(this.key, ((ContentKey) other).key);
    }

    @Override
    public final int hashCode() {
        // Hashes only key, matching equals. A null key hashes to 31.
        return Arrays.hashCode(new Object[]{this.key});
    }
}
