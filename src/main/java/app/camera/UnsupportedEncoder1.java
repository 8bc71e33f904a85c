/*
 * An encoder that rejects every value with UnsupportedOperationException carrying the value's
 * text; its static block builds tag 1 and discards it.
 */
package app.camera;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.proto.AtProtobuf;

public final class UnsupportedEncoder1 implements ObjectEncoder {
    public static final UnsupportedEncoder1 INSTANCE = new UnsupportedEncoder1();

    @Override
    public final void encode(Object value, Object context) {
        throw new UnsupportedOperationException(String.valueOf(value));
    }

    static {
        AtProtobuf.builder().tag(1).build();
    }
}
