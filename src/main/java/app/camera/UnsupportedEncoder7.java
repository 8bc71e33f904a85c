package app.camera;

import app.sync.LogBuilder;

import common.LogFormat;

public final class UnsupportedEncoder7 implements t4.d_2 {
    public static final UnsupportedEncoder7 INSTANCE = new UnsupportedEncoder7();

    @Override
    public final void a(Object value, Object context) {
        // Never encodes anything: every value passed in raises the exception from
        // LogFormat.unsupported.
        throw LogFormat.unsupported(value);
    }

    static {
        // Runs once, when the class is first initialized, for example on first access to INSTANCE.
        // It registers field tags 1 through 7 in order.
        LogBuilder.register(LogBuilder.tagged(ContainerPage.class, new FieldTag(1, Exposure.DEFAULT)));
        LogBuilder.register(LogBuilder.tagged(ContainerPage.class, new FieldTag(2, Exposure.DEFAULT)));
        LogBuilder.register(LogBuilder.tagged(ContainerPage.class, new FieldTag(3, Exposure.DEFAULT)));
        LogBuilder.register(LogBuilder.tagged(ContainerPage.class, new FieldTag(4, Exposure.DEFAULT)));
        LogBuilder.register(LogBuilder.tagged(ContainerPage.class, new FieldTag(5, Exposure.DEFAULT)));
        LogBuilder.register(LogBuilder.tagged(ContainerPage.class, new FieldTag(6, Exposure.DEFAULT)));
        LogBuilder.register(LogBuilder.tagged(ContainerPage.class, new FieldTag(7, Exposure.DEFAULT)));
    }
}
