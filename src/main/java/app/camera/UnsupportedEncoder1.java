package app.camera;

import app.sync.LogBuilder;

import common.LogFormat;

public final class UnsupportedEncoder1 implements t4.d_2 {
    public static final UnsupportedEncoder1 INSTANCE = new UnsupportedEncoder1();

    @Override
    public final void a(Object value, Object context) {
        throw LogFormat.unsupported(value);
    }

    static {
        LogBuilder.register(LogBuilder.tagged(ContainerPage.class, new FieldTag(1, Exposure.DEFAULT)));
    }
}
