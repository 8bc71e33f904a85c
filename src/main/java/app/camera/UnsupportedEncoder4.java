package app.camera;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.proto.AtProtobuf;

public final class UnsupportedEncoder4 implements ObjectEncoder {
    public static final UnsupportedEncoder4 INSTANCE = new UnsupportedEncoder4();

    @Override
    public final void encode(Object value, Object context) {
        // Never encodes anything: every value raises UnsupportedOperationException.
        throw new UnsupportedOperationException(String.valueOf(value));
    }

    static {
        // Runs once at class initialization and builds the field tags 1 through 4.
        AtProtobuf.builder().tag(1).build();
        AtProtobuf.builder().tag(2).build();
        AtProtobuf.builder().tag(3).build();
        AtProtobuf.builder().tag(4).build();
    }
}
