package app.camera;

import app.sync.LogBuilder;

import java.io.IOException;
import java.util.HashMap;

/**
 * Writes a ContentKey's key under the single descriptor "format".
 */
public final class FormatEncoder implements t4.d_2 {
    public static final t4.c_2 FORMAT;
    public static final FormatEncoder INSTANCE = new FormatEncoder();

    static {
        HashMap map = LogBuilder.tagged(ContainerPage.class, new FieldTag(1, Exposure.DEFAULT));
        FORMAT = new t4.c_2("format", LogBuilder.build(map));
    }

    @Override
    public final void a(Object value, Object context) throws IOException {
        // Any value other than a ContentKey fails this cast with ClassCastException.
        ContentKey contentKey = (ContentKey) value;
        ((t4.e_2) context).a(FORMAT, contentKey.key);
    }
}
