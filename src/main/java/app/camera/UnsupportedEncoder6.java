package app.camera;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.proto.AtProtobuf;
import com.google.firebase.encoders.proto.Protobuf;

public final class UnsupportedEncoder6 implements ObjectEncoder {
    public static final UnsupportedEncoder6 INSTANCE = new UnsupportedEncoder6();

    @Override
    public final void encode(Object value, Object context) {
        throw new UnsupportedOperationException(String.valueOf(value));
    }

    static {
        AtProtobuf.builder().tag(1).intEncoding(Protobuf.IntEncoding.DEFAULT).build();
        AtProtobuf.builder().tag(2).intEncoding(Protobuf.IntEncoding.DEFAULT).build();
        AtProtobuf.builder().tag(3).intEncoding(Protobuf.IntEncoding.DEFAULT).build();
        AtProtobuf.builder().tag(4).intEncoding(Protobuf.IntEncoding.DEFAULT).build();
        AtProtobuf.builder().tag(5).intEncoding(Protobuf.IntEncoding.DEFAULT).build();
        AtProtobuf.builder().tag(6).intEncoding(Protobuf.IntEncoding.DEFAULT).build();
    }
}
