/*
 * Encodes a ContentKey for Firebase's protobuf encoder by writing its key as the field named
 * format, with tag 1 and default int encoding.
 */
package app.camera;

import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.proto.AtProtobuf;
import com.google.firebase.encoders.proto.Protobuf;

import java.io.IOException;

public final class FormatEncoder implements ObjectEncoder {
    /**
     * Built once in the static block below and reused for every encode call.
     */
    public static final FieldDescriptor FORMAT;
    public static final FormatEncoder INSTANCE = new FormatEncoder();

    static {
        Protobuf tag = AtProtobuf.builder().tag(1).intEncoding(Protobuf.IntEncoding.DEFAULT).build();
        FORMAT = FieldDescriptor.builder("format").withProperty(tag).build();
    }

    @Override
    public final void encode(Object value, Object context) throws IOException {
        // Any value other than a ContentKey fails this cast with ClassCastException.
        ContentKey contentKey = (ContentKey) value;
        ((ObjectEncoderContext) context).add(FORMAT, contentKey.key);
    }
}
