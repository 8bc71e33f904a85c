/*
 * An encoder that refuses every value, so any use of it for encoding ends in
 * UnsupportedOperationException.
 */
package app.camera;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.proto.AtProtobuf;

public final class UnsupportedEncoder9 implements ObjectEncoder {
    public static final UnsupportedEncoder9 INSTANCE = new UnsupportedEncoder9();

    @Override
    public final void encode(Object value, Object context) {
        // The message is the value's string form, or null for a null value.
        throw new UnsupportedOperationException(String.valueOf(value));
    }

    static {
        // Tags 1 through 9 are built in order when the class is first initialized, and each result
        // is dropped.
        AtProtobuf.builder().tag(1).build();
        AtProtobuf.builder().tag(2).build();
        AtProtobuf.builder().tag(3).build();
        AtProtobuf.builder().tag(4).build();
        AtProtobuf.builder().tag(5).build();
        AtProtobuf.builder().tag(6).build();
        AtProtobuf.builder().tag(7).build();
        AtProtobuf.builder().tag(8).build();
        AtProtobuf.builder().tag(9).build();
    }
}
