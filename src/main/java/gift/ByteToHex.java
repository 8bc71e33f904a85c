/*
 * Kotlin one-argument function that turns any Number into two lowercase hex digits for its low
 * byte.
 */
package gift;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

import java.util.Arrays;

public final class ByteToHex extends Lambda implements Function1 {
    public static final ByteToHex INSTANCE = new ByteToHex(1);
    public ByteToHex(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke(Object p) {
        byte value = ((Number) p).byteValue();
        Byte boxed = Byte.valueOf(value);
        String hexPattern = "%02x";
        // Negative bytes print as unsigned: -1 gives "ff", 10 gives "0a", and 300 narrows to byte
        // 44, which gives "2c".
        return String.format(hexPattern, Arrays.copyOf(new Object[]{boxed}, 1));
    }
}
