package app.camera;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.proto.AtProtobuf;

public final class UnsupportedEncoder7 implements ObjectEncoder {
    public static final UnsupportedEncoder7 INSTANCE = new UnsupportedEncoder7();

    @Override
    public final void encode(Object value, Object context) {
        // Never encodes anything: every value passed in raises
        // UnsupportedOperationException.
        throw new UnsupportedOperationException(String.valueOf(value));
    }

    static {
        // Runs once, when the class is first initialized, for example on first access to INSTANCE.
        // It builds the field tags 1 through 7 in order.
        AtProtobuf.builder().tag(1).build();
        AtProtobuf.builder().tag(2).build();
        AtProtobuf.builder().tag(3).build();
        AtProtobuf.builder().tag(4).build();
        AtProtobuf.builder().tag(5).build();
        AtProtobuf.builder().tag(6).build();
        AtProtobuf.builder().tag(7).build();
    }
}
