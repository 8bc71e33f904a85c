package app.camera;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.proto.AtProtobuf;

public final class UnsupportedEncoder3 implements ObjectEncoder {
    public static final UnsupportedEncoder3 INSTANCE = new UnsupportedEncoder3();

    @Override
    public final void encode(Object value, Object context) {
        // Never encodes anything: every value raises UnsupportedOperationException.
        throw new UnsupportedOperationException(String.valueOf(value));
    }

    static {
        // Runs once at class initialization and builds the field tags 1 through 3.
        AtProtobuf.builder().tag(1).build();
        AtProtobuf.builder().tag(2).build();
        AtProtobuf.builder().tag(3).build();
    }
}
