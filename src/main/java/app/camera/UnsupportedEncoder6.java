package app.camera;

import app.sync.LogBuilder;

import common.LogFormat;

public final class UnsupportedEncoder6 implements t4.d_2 {
    public static final UnsupportedEncoder6 INSTANCE = new UnsupportedEncoder6();

    @Override
    public final void a(Object value, Object context) {
        throw LogFormat.unsupported(value);
    }

    static {
        LogBuilder.register(LogBuilder.tagged(ContainerPage.class, new FieldTag(1, Exposure.DEFAULT)));
        LogBuilder.register(LogBuilder.tagged(ContainerPage.class, new FieldTag(2, Exposure.DEFAULT)));
        LogBuilder.register(LogBuilder.tagged(ContainerPage.class, new FieldTag(3, Exposure.DEFAULT)));
        LogBuilder.register(LogBuilder.tagged(ContainerPage.class, new FieldTag(4, Exposure.DEFAULT)));
        LogBuilder.register(LogBuilder.tagged(ContainerPage.class, new FieldTag(5, Exposure.DEFAULT)));
        LogBuilder.register(LogBuilder.tagged(ContainerPage.class, new FieldTag(6, Exposure.DEFAULT)));
    }
}
